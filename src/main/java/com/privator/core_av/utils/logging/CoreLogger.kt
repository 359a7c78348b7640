package com.privator.core_av.utils.logging

import android.util.Log
import com.privator.android_common.logging.PriorityLogger
import org.webrtc.Loggable
import org.webrtc.Logging

/**
 * Abstract logger used for debugging
 * It has an internal priority system to specify the debug level
 * based on:
 *
 * {@link PriorityLogger.ERROR}
 * {@link PriorityLogger.WARN}
 * {@link PriorityLogger.INFO}
 * {@link PriorityLogger.DEBUG}
 * {@link PriorityLogger.VERBOSE}
 *
 * It is possible to specify one of the targets available from {@link LogTarget} to filter out loggings from unwanted clients.
 * The {@link target} is {@link [LogTarget.PEER_CONNECTION]; [LogTarget.PUBLISHER]; [LogTarget.SUBSCRIBER]; [LogTarget.ROOM]; [LogTarget.CAPTURER]; [LogTarget.STREAM_VIDEO_VIEW]; [LogTarget.WEBRTC]}
 * by default.
 */
abstract class CoreLogger(priority: Int = Log.INFO) : PriorityLogger(priority) {

    companion object {
        /**
         * Used internally by the [CoreLogger][com.privator.core_av.utils.logging.CoreLogger]
         */
        @MustBeDocumented
        @Retention(AnnotationRetention.SOURCE)
        annotation class LogTarget()

        /**
         * Each target is a distinct bit, so targets can be OR-ed into one mask. All seven together
         * give 0x7F.
         */
        internal const val PEER_CONNECTION = 0x00000001
        internal const val PUBLISHER = 0x00000002
        internal const val SUBSCRIBER = 0x00000004
        internal const val ROOM = 0x00000008
        internal const val CAPTURER = 0x00000010
        internal const val STREAM_VIDEO_VIEW = 0x00000020
        internal const val WEBRTC = 0x00000040
    }

    /**
     * Adds every core target to the parent's mask, so all clients log unless filtered.
     */
    override val target: Int = super.target or PEER_CONNECTION or PUBLISHER or SUBSCRIBER or ROOM or CAPTURER or STREAM_VIDEO_VIEW or WEBRTC

    abstract override fun verbose(tag: String, message: String)

    abstract override fun debug(tag: String, message: String)

    abstract override fun info(tag: String, message: String)

    abstract override fun warn(tag: String, message: String)

    abstract override fun error(tag: String, message: String)

    /**
     * Bridges WebRTC native logging into this logger under the WEBRTC target. The WebRTC tag is
     * passed as `from`. LS_NONE messages are dropped.
     */
    internal val webrtcLogger = Loggable { message, severity, from ->
        when (severity) {
            Logging.Severity.LS_NONE -> {
            }
            Logging.Severity.LS_VERBOSE -> verbose(WEBRTC, from, message)
            Logging.Severity.LS_INFO -> info(WEBRTC, from, message)
            Logging.Severity.LS_WARNING -> warn(WEBRTC, from, message)
            Logging.Severity.LS_ERROR -> error(WEBRTC, from, message)
        }
    }
}
