package com.privator.android_audiosession.monitor.bluetooth.receiver.listener

import android.bluetooth.BluetoothHeadset

/**
 * Interface listener for Bluetooth headset profile
 */
interface BluetoothHeadsetProfileProviderRequestListener {
    /**
     * When called, it notifies that [bluetoothHeadSet] profile is now connected.
     */
    fun onBluetoothHeadsetProfileAvailable(bluetoothHeadSet: BluetoothHeadset)

    /**
     * When called, it notifies that [bluetoothHeadSet] profile is disconnected.
     */
    fun onBluetoothHeadsetProfileDisconnected(bluetoothHeadSet: BluetoothHeadset)

    /**
     * When called, it notifies that bluetooth headset profile is unavailable.
     */
    fun onBluetoothHeadsetProfileUnavailable()
}
