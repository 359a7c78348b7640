/*
 * Orders bluetooth devices newest connection first by the timestamps BluetoothUUIDUtils keeps in
 * shared preferences, reading both devices' entries on every comparison; a device with no saved
 * time reads as 0 and sorts last.
 */
package com.privator.android_audiosession.monitor.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.privator.android_audiosession.extensions.aliasOrName
import com.privator.android_audiosession.session.AudioCallSession
import java.util.Comparator

/**
 * Sorts devices so that the last connection will be first.
 *
 */
class LastConnectionBluetoothDeviceComparator(private val applicationContext: Context) : Comparator<BluetoothDevice> {
    override fun compare(a: BluetoothDevice, b: BluetoothDevice): Int {
        AudioCallSession.instance.logger?.verbose(2, message = "LastConnectionBluetoothDeviceComparator.compare | comparing bluetooth device for sorting ${a.aliasOrName} | ${b.aliasOrName}...")
        val timeA = BluetoothUUIDUtils.getLastConnectionForBluetoothDevice(applicationContext, a)
        val timeB = BluetoothUUIDUtils.getLastConnectionForBluetoothDevice(applicationContext, b)
        // The order is reversed so later times come first: timeA=200 and timeB=100 return -1,
        // placing a before b.
        return if (timeA > timeB) -1 else if (timeA < timeB) 1 else 0
    }
}
