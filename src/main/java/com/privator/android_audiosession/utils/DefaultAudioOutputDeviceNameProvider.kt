/*
 * Maps each AudioOutputDevice variant to a display string: bluetooth devices use their own name,
 * and the other kinds read a string resource through the stored application context. Every branch
 * falls back to an empty string when the name or resources are null, and the result is logged
 * through the shared AudioCallSession logger before it is returned.
 */
package com.privator.android_audiosession.utils

import android.content.Context
import com.privator.android_audiosession.R
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.session.AudioCallSession

/**
 * Default [AudioOutputDeviceNameProvider] implementation.
 *
 * The resources `privator_audio_device_type_speaker`, `privator_audio_device_type_earpiece`, `privator_audio_device_type_wired_headphones`, `privator_audio_device_type_none`
 * provide the audio output device type representation; bluetooth devices are represented by their name.
 */
class DefaultAudioOutputDeviceNameProvider(val applicationContext: Context) : AudioOutputDeviceNameProvider {

    override fun onStringRepresentationRequested(audioOutputDevice: AudioOutputDevice): String {
        // Used as an expression without an else branch, so these branches must cover every
        // AudioOutputDevice subtype.
        val string = when (audioOutputDevice) {
            is AudioOutputDevice.BLUETOOTH -> audioOutputDevice.name ?: ""
            is AudioOutputDevice.EARPIECE -> applicationContext.resources?.getString(R.string.privator_audio_device_type_earpiece) ?: ""
            is AudioOutputDevice.LOUDSPEAKER -> applicationContext.resources?.getString(R.string.privator_audio_device_type_speaker) ?: ""
            is AudioOutputDevice.NONE -> applicationContext.resources?.getString(R.string.privator_audio_device_type_none) ?: ""
            is AudioOutputDevice.WIRED_HEADSET -> applicationContext.resources?.getString(R.string.privator_audio_device_type_wired_headphones) ?: ""
        }

        // Nothing is logged when the session has no logger; the message is tagged with the AUDIO
        // target.
        AudioCallSession.instance.logger?.info(AudioCallSessionLogger.AUDIO, message = "DefaulAudioOutputDeviceNameProvider.onStringRepresentationRequested | request string representation fot device $audioOutputDevice -> $string...")
        return string
    }
}
