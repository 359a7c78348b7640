/*
 * Maps adapter state broadcasts to turned-on and turned-off calls on the listener.
 */
package com.privator.android_audiosession.monitor.bluetooth.receiver

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHardwareStateListener

/**
 * Tells the listener when Bluetooth is turned on or off.
 */
class BluetoothHardwareStateReceiver(private val listener: OnBluetoothHardwareStateListener) :
    ToggleableBroadcastReceiver(BluetoothAdapter.ACTION_STATE_CHANGED) {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing state extra reads as ERROR and matches no branch.
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_ON -> listener.onBluetoothHardwareTurnedOn()
            // Transitional states, turning on and turning off, are ignored, so the listener hears
            // only of finished changes.
            BluetoothAdapter.STATE_OFF -> listener.onBluetoothHardwareTurnedOff()
        }
    }
}
