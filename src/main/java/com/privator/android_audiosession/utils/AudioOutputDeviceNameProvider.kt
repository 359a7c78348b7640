package com.privator.android_audiosession.utils

import com.privator.android_audiosession.model.AudioOutputDevice

/**
 * Interface to implement a provider for audio output device name.
 * The SDK provides a default name provider [DefaultAudioOutputDeviceNameProvider].
 */
interface AudioOutputDeviceNameProvider {

    /**
     * Called from the sdk to get a string representation of the [AudioOutputDevice]
     *
     * @param audioOutputDevice the [AudioOutputDevice] to represent as string.
     *
     * @return a string which represent the specific [AudioOutputDevice]
     */
    fun onStringRepresentationRequested(audioOutputDevice: AudioOutputDevice): String
}
