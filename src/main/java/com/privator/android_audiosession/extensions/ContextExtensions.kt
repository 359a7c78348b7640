/*
 * Tells whether the phone has a built-in earpiece or loudspeaker among its audio outputs.
 */
package com.privator.android_audiosession.extensions

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

fun Context.hasEarpiece(): Boolean = hasBuiltInOutput(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)

fun Context.hasLoudspeaker(): Boolean = hasBuiltInOutput(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)

/**
 * True as soon as any listed output device has the given type.
 */
private fun Context.hasBuiltInOutput(type: Int): Boolean =
    (getSystemService(Context.AUDIO_SERVICE) as AudioManager).getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type == type }
