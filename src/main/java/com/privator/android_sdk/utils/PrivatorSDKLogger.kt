/*
 * Base logger for the SDK that ORs the SDK bit into the target inherited from PriorityLogger;
 * subclasses supply the five level methods.
 */
package com.privator.android_sdk.utils

import androidx.annotation.IntDef
import com.privator.android_common.logging.PriorityLogger

/**
 * A [PriorityLogger] with the [PrivatorSDKLogger.SDK] target flag always on
 *
 * @param priority the log priority passed to [PriorityLogger]
 */
abstract class PrivatorSDKLogger(priority: Int = 0) : PriorityLogger(priority) {

    companion object {
        /**
         * Bit 13, value 8192, so it can be combined with other target flags by bitwise or.
         */
        const val SDK = 1 shl 13

        @MustBeDocumented
        @Retention(AnnotationRetention.SOURCE)
        @IntDef(value = [SDK])
        annotation class LogTarget
    }

    /**
     * Computed once at construction, e.g. a parent target of 0 yields 8192.
     */
    @LogTarget
    override val target: Int = super.target or SDK

    abstract override fun debug(tag: String, message: String)

    abstract override fun error(tag: String, message: String)

    abstract override fun info(tag: String, message: String)

    abstract override fun verbose(tag: String, message: String)

    abstract override fun warn(tag: String, message: String)
}
