package com.privator.android_audiosession.monitor.bluetooth.receiver.listener

import android.bluetooth.BluetoothDevice

/**
 * Interface listener for Bluetooth battery level change
 */
interface OnBluetoothDeviceBatteryLevelChangedListener {
    /**
     * When called, it notifies that [bluetoothDevice] battery level changed to [batteryLevel]
     */
    fun onBatteryLevelChanged(bluetoothDevice: BluetoothDevice, batteryLevel: Int)
}
