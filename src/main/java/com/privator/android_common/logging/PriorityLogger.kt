/*
 * Gates, tags and splits log calls, then hands them to the subclass's BaseLogger methods. A level
 * method runs only when its level reaches priority and logTarget shares a bit with target; the
 * default tag is the calling class.
 */
package com.privator.android_common.logging

import android.os.Build
import com.privator.android_common.logging.BaseLogger.Priority
import java.util.regex.Pattern

abstract class PriorityLogger(@Priority.LogPriority val priority: Int = Priority.VERBOSE) : BaseLogger {

    companion object {
        private val ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$")
        private const val CALL_STACK_INDEX = 2
        private const val MAX_LOG_LENGTH = 4000
        private const val MAX_TAG_LENGTH = 23
    }


    /**
     * Subclasses must override this with a nonzero bit mask; while it is 0, every masked check
     * below fails and nothing is logged.
     */
    override val target: Int = 0

    /**
     * Strips trailing anonymous-class suffixes and the package, so com.a.Foo$1$2 becomes Foo;
     * before API 24 the result is cut to 23 characters.
     */
    private fun createStackElementTag(element: StackTraceElement): String {
        var tag = element.className
        val m = ANONYMOUS_CLASS.matcher(tag)
        if (m.find()) {
            tag = m.replaceAll("")
        }
        tag = tag.substring(tag.lastIndexOf('.') + 1)
        return if (tag.length <= MAX_TAG_LENGTH || Build.VERSION.SDK_INT >= 24) {
            tag
        } else tag.substring(0, MAX_TAG_LENGTH)
    }

    /**
     * Frame 0 is this method and frame 1 is the logging method that called it, so frame 2 is taken
     * as the code that logged.
     */
    private fun getTag(): String {
        val stackTrace = Throwable().stackTrace
        if (stackTrace.size <= CALL_STACK_INDEX)
            return "com.privator.android_common"

        return createStackElementTag(stackTrace[CALL_STACK_INDEX])
    }

    /**
     * Text under 4000 characters goes out whole; longer text is sent line by line, each line cut
     * into pieces of at most 4000, with newlines dropped and empty lines sent as empty pieces, so
     * a 9000-character line gives 0–4000, 4000–8000 and 8000–9000.
     */
    private fun log(tag: String, message: String, logFunction: (tag: String, message: String) -> Unit) {
        if (message.length < MAX_LOG_LENGTH) {
            logFunction.invoke(tag, message)
            return
        }

        // Split by line, then ensure each line can fit into Log's maximum length.
        var i = 0
        val length = message.length
        while (i < length) {
            var newline = message.indexOf('\n', i)
            newline = if (newline != -1) newline else length
            do {
                val end = Math.min(newline, i + MAX_LOG_LENGTH)
                val part = message.substring(i, end)
                logFunction.invoke(tag, part)
                i = end
            } while (i < newline)
            i++
        }
    }

    fun debug(logTarget: Int, tag: String = getTag(), message: String) {
        // Requires priority to be at most this level, so priority WARN admits only warn and error;
        // ::debug resolves to the subclass's (String, String) method.
        if (priority <= Priority.DEBUG && (logTarget and target) != 0)
            log(tag, message, ::debug)
    }

    fun error(logTarget: Int, tag: String = getTag(), message: String) {
        if (priority <= Priority.ERROR && (logTarget and target) != 0)
            log(tag, message, ::error)
    }

    fun info(logTarget: Int, tag: String = getTag(), message: String) {
        if (priority <= Priority.INFO && (logTarget and target) != 0)
            log(tag, message, ::info)
    }

    fun verbose(logTarget: Int, tag: String = getTag(), message: String) {
        if (priority <= Priority.VERBOSE && (logTarget and target) != 0)
            log(tag, message, ::verbose)
    }

    fun warn(logTarget: Int, tag: String = getTag(), message: String) {
        if (priority <= Priority.WARN && (logTarget and target) != 0)
            log(tag, message, ::warn)
    }

    /*
     * The forms callers use with a log target and a text, as in `info(tag = 2, text = "...")` or
     * `info(1, "...")`; the tag is the caller's class, as above.
     */
    fun debug(tag: Int, text: String) = debug(tag, getTag(), text)

    fun error(tag: Int, text: String) = error(tag, getTag(), text)

    fun info(tag: Int, text: String) = info(tag, getTag(), text)

    fun warn(tag: Int, text: String) = warn(tag, getTag(), text)
}
