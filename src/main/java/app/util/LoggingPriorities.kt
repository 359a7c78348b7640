package app.util

import com.privator.android_common.logging.BaseLogger.Priority
import org.webrtc.Logging

/**
 * Maps a PriorityLogger priority to the lowest WebRTC severity that the logger still prints.
 */
object LoggingPriorities {
    fun toSeverity(priority: Int): Logging.Severity = when {
        priority <= Priority.DEBUG -> Logging.Severity.LS_VERBOSE
        priority == Priority.INFO -> Logging.Severity.LS_INFO
        priority == Priority.WARN -> Logging.Severity.LS_WARNING
        priority == Priority.ERROR -> Logging.Severity.LS_ERROR
        else -> Logging.Severity.LS_NONE
    }
}
