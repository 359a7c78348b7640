/*
 * Abstract logger over PriorityLogger, defaulting to priority 4; subclasses must implement all
 * five level methods.
 */
package com.privator.android_chat_sdk.utils

import com.privator.android_common.logging.PriorityLogger

/**
 * Chat custom logger
 */
abstract class ChatLogger(priority: Int = 4) : PriorityLogger(priority) {

    companion object {
        const val CHAT = 0x1000

        @MustBeDocumented
        @Retention(AnnotationRetention.SOURCE)
        annotation class LogTarget
    }

    /**
     * Keeps the parent's target bits and adds CHAT, so a parent target of 0x1 becomes 0x1001.
     */
    @LogTarget
    override val target: Int = super.target or CHAT

    abstract override fun verbose(tag: String, message: String)

    abstract override fun info(tag: String, message: String)

    abstract override fun debug(tag: String, message: String)

    abstract override fun warn(tag: String, message: String)

    abstract override fun error(tag: String, message: String)
}
