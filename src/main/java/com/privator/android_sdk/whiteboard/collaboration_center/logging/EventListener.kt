/*
 * Base for receivers of whiteboard logs: it extends PriorityLogger with a default priority of 4,
 * adds the WHITEBOARD bit to the inherited target, and leaves all five log levels for subclasses
 * to implement.
 */
package com.privator.android_sdk.whiteboard.collaboration_center.logging

import com.privator.android_common.logging.PriorityLogger

/**
 * Abstract class to extend to be notified of logs generated  from Whiteboard api
 */
abstract class EventListener(priority: Int = 4) : PriorityLogger(priority) {

    internal companion object {
        const val WHITEBOARD =  0x200

        @Retention(AnnotationRetention.SOURCE)
        @Target(AnnotationTarget.PROPERTY)
        @MustBeDocumented
        internal annotation class WhiteboardTarget
    }

    /**
     * OR keeps any bits the parent target already sets and adds 0x200, so a parent target of 0
     * becomes 0x200.
     */
    @WhiteboardTarget
    override val target: Int = super.target or WHITEBOARD

    abstract override fun debug(tag: String, message: String)

    abstract override fun error(tag: String, message: String)

    abstract override fun info(tag: String, message: String)

    abstract override fun verbose(tag: String, message: String)

    abstract override fun warn(tag: String, message: String)

}
