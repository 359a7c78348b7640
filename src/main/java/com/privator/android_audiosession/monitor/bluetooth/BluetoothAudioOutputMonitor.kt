package com.privator.android_audiosession.monitor.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.Context

import com.privator.android_audiosession.extensions.canGetActiveDevice
import com.privator.android_audiosession.extensions.getActiveDevice
import com.privator.android_audiosession.extensions.toAudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.ACTIVE
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.CONNECTED
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.DISCONNECTED
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorState

/**
 * A bluetooth audio monitor that retrieve information about the connected bluetooth audio outputs.
 */
class BluetoothAudioOutputMonitor internal constructor(applicationContext: Context) :
        BaseBluetoothAudioOutputMonitor(applicationContext) {

    /**
     * Devices are matched by identifier, so this holds at most one entry per identifier.
     */
    private val connectedBluetoothDevices = HashSet<AudioOutputDevice.BLUETOOTH>()
    private var bluetoothHeadsetProxy: BluetoothHeadset? = null

    /**
     * @suppress
     */
    override fun addObserver(observer: AudioOutputDeviceMonitorObserver<AudioOutputDevice.BLUETOOTH>) {
        super.addObserver(observer)
        // A late observer is sent the known devices only while running; otherwise they are sent
        // when start() runs.
        if (state != AudioOutputDeviceMonitorState.RUNNING) return
        connectedBluetoothDevices.forEach { observer.onAudioOutputDeviceAttached(it) }
    }

    /**
     * Called when all the sco audio is connected by the base class.
     * @suppress
     */
    override fun onScoAudioConnected() {
    }

    /**
     * Called when the sco audio is disconnected by the base class.
     * @suppress
     */
    override fun onScoAudioDisconnected() {
    }

    /**
     * Called when a bluetooth device becomes active.
     * @param bluetoothDevice the [BluetoothDevice] that become active
     * @suppress
     */
    override fun onBluetoothHeadsetBecameActive(bluetoothDevice: BluetoothDevice) {
        val connectedHeadset = bluetoothDevice.toAudioOutputDevice(ACTIVE)

        // if the current device is not in the list add it
        if (!connectedBluetoothDevices.contains(connectedHeadset)) connectedBluetoothDevices.add(connectedHeadset)

        // Set all other connected devices to CONNECTED status (instead of playing)
        connectedBluetoothDevices.forEach {
            // Only the device that just became active keeps ACTIVE; other devices that are
            // connected or playing drop to CONNECTED, and devices in any other status are left
            // unchanged.
            if (it.identifier == connectedHeadset.identifier || !it.bluetoothConnectionStatus.isConnectedOrPlaying()) return@forEach
            it.bluetoothConnectionStatus = CONNECTED
        }

        // notify the new device connected
        onAudioOutputDeviceAttached(connectedHeadset)
    }

    /**
     * Called when a bluetooth device becomes connected.
     * @param bluetoothDevice the [BluetoothDevice] that become connected
     * @suppress
     */
    override fun onBluetoothHeadsetConnected(bluetoothDevice: BluetoothDevice) {
        val bluetooth = bluetoothDevice.toAudioOutputDevice(
                when {
                    // With a proxy that cannot report the active device, each new connection is
                    // assumed to be ACTIVE; before any proxy is available it starts as CONNECTED.
                    bluetoothHeadsetProxy != null && !bluetoothHeadsetProxy!!.canGetActiveDevice() -> ACTIVE
                    else -> CONNECTED
                })

        // reject duplicates
        if (connectedBluetoothDevices.any { it.identifier == bluetooth.identifier }) return

        connectedBluetoothDevices.add(bluetooth)
        onAudioOutputDeviceAttached(bluetooth)
    }

    /**
     * Called when a bluetooth device becomes disconnected.
     * @param bluetoothDevice the [BluetoothDevice] that become disconnected
     * @suppress
     */
    override fun onBluetoothHeadsetDisconnected(bluetoothDevice: BluetoothDevice) {
        val bluetooth = bluetoothDevice.toAudioOutputDevice(DISCONNECTED)
        // Matched by identifier, not equality, because the stored entry can carry a different
        // status from this DISCONNECTED copy; an unknown device sends no detach event.
        val bluetoothDeviceToRemove = connectedBluetoothDevices.firstOrNull { it.identifier == bluetooth.identifier } ?: return
        connectedBluetoothDevices.remove(bluetoothDeviceToRemove)
        onAudioOutputDeviceDetached(bluetooth)
    }

    /**
     * Called when the OS Bluetooth thread is not available. No bluetooth device can be connected.
     * @suppress
     */
    override fun onBluetoothHeadsetProxyProfileUnavailable() {
    }

    /**
     * Called when the OS Bluetooth thread is available.
     * @param bluetoothHeadSet the [BluetoothHeadset] proxy that will retrieve connected devices
     * @suppress
     */
    override fun onBluetoothHeadsetProxyProfileAvailable(bluetoothHeadSet: BluetoothHeadset) {
        bluetoothHeadsetProxy = bluetoothHeadSet
        // The proxy is kept even when no device is connected, so later connections can query it.
        if (bluetoothHeadSet.connectedDevices.size == 0) return

        // Get the list of all connected devices
        // Sort the list so the bluetooth headset that is used by the system comes first
        bluetoothHeadsetProxy!!.connectedDevices.sortedByDescending { it == bluetoothHeadSet.getActiveDevice() }.forEach {
            connectedBluetoothDevices.add(
                    it.toAudioOutputDevice(
                            when {
                                // If the active device cannot be determined, every connected
                                // device is marked ACTIVE.
                                bluetoothHeadsetProxy!!.canGetActiveDevice() && it != bluetoothHeadSet.getActiveDevice() -> CONNECTED
                                else -> ACTIVE
                            })
            )
        }

        // For each connected device send the attached event
        connectedBluetoothDevices.forEach { onAudioOutputDeviceAttached(it) }
    }

    /**
     * Called by the OS wen the Bluetooth thread loses connection.
     * @param bluetoothHeadSet the bluetoothHeadset proxy that disconnected
     * @suppress
     */
    override fun onBluetoothHeadsetProxyProfileDisconnected(bluetoothHeadSet: BluetoothHeadset) {
        // Disconnects from a proxy other than the stored one are ignored, so the known devices are
        // kept.
        if (bluetoothHeadsetProxy != bluetoothHeadSet) return
        // Consider all the devices disconnected by the system
        connectedBluetoothDevices.forEach { onAudioOutputDeviceDetached(it) }
        // Cleared only after notifying, so observers receive a detach for every known device.
        connectedBluetoothDevices.clear()
    }

    /**
     * Called by the system when the Bluetooth it is turned off.
     * @suppress
     */
    override fun onBluetoothTurnedOff() {
        connectedBluetoothDevices.forEach { onAudioOutputDeviceDetached(it) }
        connectedBluetoothDevices.clear()
    }

    /**
     * Called by the system when the Bluetooth it is turned on.
     * @suppress
     */
    override fun onBluetoothTurnedOn() {
        // Requests a fresh proxy; known devices are filled in again when the profile becomes
        // available.
        bluetoothHeadsetProfileProvider.getHeadsetProfileProxy()
    }

    /**
     * Start monitoring.
     */
    override fun start() {
        super.start()
        // Sends devices collected before start(), but only if super.start() left the monitor
        // running.
        if (connectedBluetoothDevices.isNotEmpty() && state == AudioOutputDeviceMonitorState.RUNNING)
            connectedBluetoothDevices.forEach { onAudioOutputDeviceAttached(it) }
    }
}
