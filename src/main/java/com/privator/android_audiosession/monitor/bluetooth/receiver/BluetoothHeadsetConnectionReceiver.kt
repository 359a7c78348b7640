/*
 * Maps headset broadcasts to listener calls: an active-device change goes straight to its own
 * callback, while connection-state changes report only connected or disconnected devices.
 */
package com.privator.android_audiosession.monitor.bluetooth.receiver

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHeadsetConnectionListener

/**
 * Tells the listener when a headset connects, disconnects or becomes the active one.
 */
class BluetoothHeadsetConnectionReceiver(private val listener: OnBluetoothHeadsetConnectionListener) :
    ToggleableBroadcastReceiver(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothHeadset.ACTION_ACTIVE_DEVICE_CHANGED) {

    override fun onReceive(context: Context, intent: Intent) {
        // Without a device, neither action is reported.
        @Suppress("DEPRECATION")
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
        // Returning here keeps an active-device broadcast from also being read as a connection
        // change.
        if (intent.action == BluetoothHeadset.ACTION_ACTIVE_DEVICE_CHANGED) return listener.onBluetoothDeviceBecameActive(device)
        // A missing state extra counts as disconnected; connecting and disconnecting states match
        // no branch and are skipped.
        when (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)) {
            BluetoothProfile.STATE_CONNECTED -> listener.onBluetoothDeviceConnected(device)
            BluetoothProfile.STATE_DISCONNECTED -> listener.onBluetoothDeviceDisconnected(device)
        }
    }
}
