package com.privator.android_audiosession.monitor.bluetooth.receiver.listener

import android.bluetooth.BluetoothDevice

/**
 * Interface for bluetooth device connected, disconnected, became active listener
 */
interface OnBluetoothHeadsetConnectionListener {
    /**
     * Called when bluetooth device is in connection with the phone, and it became the active audio output device
     */
    fun onBluetoothDeviceBecameActive(bluetoothDevice: BluetoothDevice)

    /**
     * Called when bluetooth device is connected to the phone
     */
    fun onBluetoothDeviceConnected(bluetoothDevice: BluetoothDevice)

    /**
     * Called when bluetooth device is disconnected from the phone
     */
    fun onBluetoothDeviceDisconnected(bluetoothDevice: BluetoothDevice)
}
