/*
 * Adjusts the connection status of each newly attached Bluetooth device before the base updater
 * handles it, using the routing strategy's default device and the registry's current item.
 */
package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus
import com.privator.android_audiosession.monitor.bluetooth.BluetoothAudioOutputMonitor
import com.privator.android_audiosession.router.RoutingStrategy

class BluetoothAudioOutputDeviceMonitorRegistryUpdater(
    audioOutputDeviceMonitor: BluetoothAudioOutputMonitor,
    audioOutputDeviceRegistry: AudioOutputDeviceRegistry,
    private val routingStrategy: RoutingStrategy
) :
    AudioOutputDeviceMonitorRegistryUpdater<AudioOutputDevice.BLUETOOTH>(
        audioOutputDeviceMonitor,
        audioOutputDeviceRegistry
    ) {

    override fun onAudioOutputDeviceAttached(device: AudioOutputDevice.BLUETOOTH) {
        // An ACTIVE device is lowered to CONNECTED only when both the default and current outputs
        // are NONE; otherwise it keeps the status it arrived with.
        device.bluetoothConnectionStatus =
            if (device.bluetoothConnectionStatus == BluetoothConnectionStatus.ACTIVE && routingStrategy.defaultAudioOutputDevice is AudioOutputDevice.NONE && audioOutputDeviceRegistry.currentItem is AudioOutputDevice.NONE)
                BluetoothConnectionStatus.CONNECTED
            else device.bluetoothConnectionStatus

        // Runs after the status change, so the base class sees the adjusted value.
        super.onAudioOutputDeviceAttached(device)
    }
}
