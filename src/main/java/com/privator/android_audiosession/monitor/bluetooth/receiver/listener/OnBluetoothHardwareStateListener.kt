package com.privator.android_audiosession.monitor.bluetooth.receiver.listener

/**
 * Interface for bluetooth hardware state listener
 */
interface OnBluetoothHardwareStateListener {
    /**
     * Called when bluetooth hardware manager notifies it has been turned off
     */
    fun onBluetoothHardwareTurnedOff()

    /**
     * Called when bluetooth hardware manager notifies it has been turned on
     */
    fun onBluetoothHardwareTurnedOn()
}
