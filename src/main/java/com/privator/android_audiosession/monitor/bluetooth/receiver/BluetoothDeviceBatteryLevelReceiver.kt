/*
 * Turns the system's battery-level broadcasts into listener calls that carry the headset and its
 * level.
 */
package com.privator.android_audiosession.monitor.bluetooth.receiver

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothDeviceBatteryLevelChangedListener

/**
 * Tells the listener the battery levels that headsets report; unknown levels are left out.
 */
class BluetoothDeviceBatteryLevelReceiver(private val listener: OnBluetoothDeviceBatteryLevelChangedListener) :
    ToggleableBroadcastReceiver(BluetoothDevice.ACTION_BATTERY_LEVEL_CHANGED) {

    /**
     * A broadcast with no device is ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
        // A missing level extra reads as unknown, which the check below then drops.
        val level = intent.getIntExtra(BluetoothDevice.EXTRA_BATTERY_LEVEL, BluetoothDevice.BATTERY_LEVEL_UNKNOWN)
        // Levels from 0 up pass; the unknown value, -1, does not.
        if (level >= 0) listener.onBatteryLevelChanged(device, level)
    }
}
