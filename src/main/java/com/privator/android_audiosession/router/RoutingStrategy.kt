package com.privator.android_audiosession.router

import com.privator.android_audiosession.model.AudioOutputDevice

/**
 * A class representing a strategy to adopt to choose the appropriate [AudioOutputDevice] to be used at a certain time.
 */
interface RoutingStrategy {

    /**
     * Returns the default audio output device used
     */
    val defaultAudioOutputDevice: AudioOutputDevice

    /**
     * Strategy for the onAudioDeviceAdded event.
     *
     * @param addedAudioOutputDevice the [AudioOutputDevice] that has been added.
     * @param currentAudioOutputDevice the [AudioOutputDevice] that is currently in use.
     * @param availableOutputDevices [List] of [AudioOutputDevice] that are available for use.
     *
     * @return An [AudioOutputDevice] if any otherwise null.
     */
    fun onAudioOutputDeviceAdded(
        addedAudioOutputDevice: AudioOutputDevice,
        currentAudioOutputDevice: AudioOutputDevice?,
        availableOutputDevices: List<AudioOutputDevice>
    ): AudioOutputDevice?

    /**
     * Strategy for the onAudioDeviceRemoved event.
     *
     * @param removedAudioOutputDevice the [AudioOutputDevice] that has been removed.
     * @param currentAudioOutputDevice the [AudioOutputDevice] that is currently in use.
     * @param availableOutputDevices [List] of [AudioOutputDevice] that are available for use.
     *
     * @return An [AudioOutputDevice] if any otherwise null.
     */
    fun onAudioOutputDeviceRemoved(
        removedAudioOutputDevice: AudioOutputDevice,
        currentAudioOutputDevice: AudioOutputDevice?,
        availableOutputDevices: List<AudioOutputDevice>
    ): AudioOutputDevice?

    /**
     * Strategy for the onAudioOutputDeviceChanged event.
     *
     * @param currentAudioOutputDevice the [AudioOutputDevice] that is currently in use.
     * @param isUserChanged true if the current [AudioOutputDevice] has been selected by the user.
     * @param availableOutputDevices [List] of [AudioOutputDevice] that are available for use.
     *
     * @return An [AudioOutputDevice] if any otherwise null.
     */
    fun onAudioOutputDeviceChanged(
        currentAudioOutputDevice: AudioOutputDevice?,
        isUserChanged: Boolean,
        availableOutputDevices: List<AudioOutputDevice>
    ): AudioOutputDevice?
}
