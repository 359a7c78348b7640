package com.privator.android_audiosession.router

import android.content.Context
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.model.isBluetooth
import com.privator.android_audiosession.model.isWiredHeadset
import com.privator.android_audiosession.session.AudioCallSession

/**
 * Chooses an output from the history of devices that were routed to, preferring the most recent
 * wired or bluetooth one.
 */
internal class LastConnectedDeviceRoutingStrategy(private val applicationContext: Context, override val defaultAudioOutputDevice: AudioOutputDevice) : RoutingStrategy {

    private var currentAudioOutputDevice: AudioOutputDevice? = null

    private var isUserChanged: Boolean = false

    /**
     * Never holds the same device twice in a row; non-adjacent repeats are kept.
     */
    private val deviceHistory = mutableListOf<AudioOutputDevice>()

    /**
     * Wired headsets and bluetooth count as private; null does not.
     */
    private fun AudioOutputDevice?.isPrivacyDevice() = this is AudioOutputDevice.WIRED_HEADSET || this is AudioOutputDevice.BLUETOOTH

    /**
     * Returns null when no rule applies, e.g. a loudspeaker added after history already holds
     * other entries.
     */
    override fun onAudioOutputDeviceAdded(addedAudioOutputDevice: AudioOutputDevice, currentAudioOutputDevice: AudioOutputDevice?, availableOutputDevices: List<AudioOutputDevice>): AudioOutputDevice? {
        // Holds the added device as a fallback when no device of the default type is available; it
        // is returned but not recorded in history.
        var addedDeviceAlreadyConnected: AudioOutputDevice? = null
        var newAudioOutputDevice: AudioOutputDevice? = null

        // && binds tighter than ||, so NONE is kept if the user last chose a device and the passed
        // current device is NONE, or if history is only NONE and the default is NONE too.
        if (isUserChanged && currentAudioOutputDevice is AudioOutputDevice.NONE || (deviceHistory.size == 1 && deviceHistory.last() is AudioOutputDevice.NONE && defaultAudioOutputDevice is AudioOutputDevice.NONE)) {
            newAudioOutputDevice = AudioOutputDevice.NONE()
        } else if (addedAudioOutputDevice.isWiredHeadset()) {
            // if wired headset just connected set it
            newAudioOutputDevice = addedAudioOutputDevice
        } else if (addedAudioOutputDevice.isBluetooth() && (addedAudioOutputDevice as? AudioOutputDevice.BLUETOOTH)?.bluetoothConnectionStatus?.isConnectedOrPlaying() == true) {
            // if bluetooth just connected set it
            newAudioOutputDevice = addedAudioOutputDevice
        } else if (deviceHistory.isEmpty() || (deviceHistory.size == 1 && deviceHistory.last() is AudioOutputDevice.NONE && defaultAudioOutputDevice !is AudioOutputDevice.NONE)) {
            // If there is no history or history only contains the None option then try to set the default device as output device
            newAudioOutputDevice = availableOutputDevices.find { it::class == defaultAudioOutputDevice::class }
            // otherwise fall back to the newly plugged audio output device
            if (newAudioOutputDevice == null) addedDeviceAlreadyConnected = addedAudioOutputDevice
        }
        // if the current added audio output device is something different from the last of the deviceHistory then save current audio output device inside the history
        if (newAudioOutputDevice != null && deviceHistory.lastOrNull() != newAudioOutputDevice) {
            deviceHistory.add(newAudioOutputDevice)
        }
        // log action
        AudioCallSession.instance.logger?.debug(2, message = "LastConnectedDeviceRoutingStrategy.onAudioOutputDeviceAdded | added device: ${addedAudioOutputDevice.name}, target device: ${newAudioOutputDevice?.name ?: addedDeviceAlreadyConnected?.name ?: newAudioOutputDevice?.identifier ?: addedDeviceAlreadyConnected?.identifier}")
        // return the target device
        return newAudioOutputDevice ?: addedDeviceAlreadyConnected
    }

    /**
     * Only records state for later decisions; never picks a device.
     */
    override fun onAudioOutputDeviceChanged(currentAudioOutputDevice: AudioOutputDevice?, isUserChanged: Boolean, availableOutputDevices: List<AudioOutputDevice>): AudioOutputDevice? {
        this.currentAudioOutputDevice = currentAudioOutputDevice
        this.isUserChanged = isUserChanged
        if (currentAudioOutputDevice != null && deviceHistory.lastOrNull() != currentAudioOutputDevice) {
            deviceHistory.add(currentAudioOutputDevice)
        }
        return null
    }

    /**
     * Never returns null; with no available devices the result is NONE. For history [LOUDSPEAKER,
     * WIRED_HEADSET, BLUETOOTH], removing the current BLUETOOTH with [LOUDSPEAKER, WIRED_HEADSET]
     * available gives WIRED_HEADSET.
     */
    override fun onAudioOutputDeviceRemoved(removedAudioOutputDevice: AudioOutputDevice, currentAudioOutputDevice: AudioOutputDevice?, availableOutputDevices: List<AudioOutputDevice>): AudioOutputDevice? {
        var deviceAlreadyConnected: AudioOutputDevice? = null
        var targetAudioOutputDevice: AudioOutputDevice? = null
        // If the removed audio output device and the current output device are both wired or bluetooth try to route to another wired or bluetooth device
        if (removedAudioOutputDevice.isPrivacyDevice() && currentAudioOutputDevice.isPrivacyDevice()) {
            // Try to set the latest plugged audio output
            deviceAlreadyConnected = deviceHistory.asReversed().find { it != removedAudioOutputDevice && availableOutputDevices.contains(it) && (it.isBluetooth() || it.isWiredHeadset()) }
            // if the deviceAlreadyConnected is null return the first available wired or bluetooth device
            deviceAlreadyConnected = deviceAlreadyConnected ?: availableOutputDevices.find { it != removedAudioOutputDevice && availableOutputDevices.contains(it) && (it.isBluetooth() || it.isWiredHeadset()) }
        }
        // If the device is not already connected set the last valid value from device history otherwise get the first available value or none
        targetAudioOutputDevice = deviceAlreadyConnected
                ?: deviceHistory.asReversed().find { it != removedAudioOutputDevice && availableOutputDevices.contains(it) }
                ?: availableOutputDevices.firstOrNull()
                ?: AudioOutputDevice.NONE()
        // log the current action
        AudioCallSession.instance.logger?.debug(2, message = "LastConnectedDeviceRoutingStrategy.onAudioOutputDeviceRemoved | removed device: ${removedAudioOutputDevice.name}, target device: ${deviceAlreadyConnected?.name}")
        // return the target device
        return targetAudioOutputDevice
    }
}
