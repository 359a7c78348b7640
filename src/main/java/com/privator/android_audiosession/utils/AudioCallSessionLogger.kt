package com.privator.android_audiosession.utils

import android.annotation.SuppressLint
import com.privator.android_common.logging.PriorityLogger
import java.lang.annotation.Documented

/**
 * Ready to use logger for the audio in-call session sdk.
 *
 * It adds the [AUDIO] target to the targets of the underlying [PriorityLogger].
 */
abstract class AudioCallSessionLogger @JvmOverloads constructor(priority: Int = 0) :
        PriorityLogger(priority) {

    companion object {
        /**
         * Bit flag with value 2 (1 shl 1), so it can be OR-ed with other targets and tested
         * bitwise.
         */
        const val AUDIO: Int = 1 shl 1

        /**
         * Supported log target values
         */
        @Documented
        @Retention(AnnotationRetention.SOURCE)
        annotation class LogTarget
    }

    /**
     * Keeps every target of the parent and adds the AUDIO bit, e.g. a parent target of 1 becomes
     * 3.
     */
    @SuppressLint("WrongConstant")
    @LogTarget
    override val target: Int = super.target or AUDIO
}
