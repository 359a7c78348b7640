/*
 * Provides an abstract base for loggers of screen-sharing internals, built on PriorityLogger with
 * Log.INFO as the default level. Subclasses must implement all five level methods, and each
 * instance reports a target mask that includes the screen-sharing bit.
 */
package com.privator.android_sdk.screen_sharing.screen_sharing_center.logging

import android.util.Log
import com.privator.android_common.logging.PriorityLogger

/**
 * Class to log [ScreenSharingCenter] internal logs
 */
abstract class ScreenSharingLogger(level: Int = Log.INFO) : PriorityLogger(level) {

    companion object {

        /**
         * Screen sharing logging mask
         */
        const val SCREEN_SHARING: Int = 1 shl 14

        /**
         * Marker annotation retained only in source
         */
        @Retention(AnnotationRetention.SOURCE)
        @MustBeDocumented
        annotation class Marker
    }

    /**
     * ORs bit 14 (value 16384) into the parent's target mask, so the other bits the parent sets
     * stay and the screen-sharing bit is always added.
     */
    override val target: Int = super.target or SCREEN_SHARING

    /**
     * Redeclared abstract so that each concrete logger has to supply every level itself.
     */
    abstract override fun verbose(tag: String, message: String)
    abstract override fun debug(tag: String, message: String)
    abstract override fun info(tag: String, message: String)
    abstract override fun warn(tag: String, message: String)
    abstract override fun error(tag: String, message: String)
}
