/*
 * Defines a five-level logging contract: priority constants 0 to 4, running from verbose to error,
 * a target value, and one method per level that takes a tag and a text.
 */
package com.privator.android_common.logging

interface BaseLogger {

    companion object Priority {
        const val VERBOSE = 0
        const val DEBUG   = 1
        const val INFO    = 2
        const val WARN    = 3
        const val ERROR   = 4

        @MustBeDocumented
        @Retention(AnnotationRetention.SOURCE)
        annotation class LogPriority
    }

    val target: Int

    fun info(tag: String, message: String)
    fun debug(tag: String, message: String)
    fun error(tag: String, message: String)
    fun verbose(tag: String, message: String)
    fun warn(tag: String, message: String)
}
