package com.privator.communication_center.call

/**
 * [CallOptions]
 */
data class CallOptions @JvmOverloads constructor(
        val record: Boolean = false,
        val duration: Int = 0,
        val callType: CallType? = CallType.AUDIO_VIDEO,
        val creationDate: String? = null
)
