package com.privator.communication_center.call

/**
 * The media of a call, as the call options carry it; Gson writes and reads the constant names.
 * AUDIO_UPGRADABLE starts audio only and lets each participant upgrade to video.
 */
enum class CallType {
    AUDIO_VIDEO,
    AUDIO_ONLY,
    AUDIO_UPGRADABLE
}
