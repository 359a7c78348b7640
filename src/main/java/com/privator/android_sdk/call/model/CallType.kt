/*
 * The media modes a call can use: audio-video, audio-only, or upgradable audio.
 */
package com.privator.android_sdk.call.model

enum class CallType {
    AUDIO_VIDEO,
    AUDIO_ONLY,
    AUDIO_UPGRADABLE
}
