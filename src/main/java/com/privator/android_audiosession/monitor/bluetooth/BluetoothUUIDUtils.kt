package com.privator.android_audiosession.monitor.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import com.privator.android_audiosession.extensions.aliasOrName
import com.privator.android_audiosession.session.AudioCallSession
import java.util.UUID

/**
 * Bluetooth uuid cache utils class
 *
 */
object BluetoothUUIDUtils {
    /**
     * Saves the current timestamp in millis as the last valid connection of a bluetooth device
     *
     * @param applicationContext the application context
     * @param bluetoothDevice    the bluetooth device
     */
    @SuppressLint("ApplySharedPref")
    fun saveLastConnectionForBluetoothDevice(
        applicationContext: Context,
        bluetoothDevice: BluetoothDevice
    ) {
        // This is wall-clock millis, so the comparator ordering relies on the device clock.
        val time = System.currentTimeMillis()
        AudioCallSession.instance.logger?.info(2, message = "BluetoothUUIDUtils.saveLastConnectionForBluetoothDevice | saving last uuid valid connection timestamp $time for device ${bluetoothDevice.aliasOrName} ...")
        // commit() writes synchronously and blocks the calling thread until the file is stored,
        // which is why the lint warning is suppressed. Keys use the device address plus a suffix
        // in a file named after this class.
        applicationContext.getSharedPreferences(
            BluetoothUUIDUtils::class.java.name,
            Context.MODE_PRIVATE
        ).edit().putLong(bluetoothDevice.address.toString() + "_last_connection", time)
            .commit()
    }

    /**
     * Retrieves the timestamp in millis of the last valid bluetooth device connection
     *
     * @param applicationContext the application context
     * @param bluetoothDevice    the bluetooth device
     */
    fun getLastConnectionForBluetoothDevice(
        applicationContext: Context,
        bluetoothDevice: BluetoothDevice
    ): Long {
        // log action
        AudioCallSession.instance.logger?.info(2, message = "BluetoothUUIDUtils.getLastConnectionForBluetoothDevice | retrieving last valid connection timestamp for device ${bluetoothDevice.aliasOrName} ...")

        // This returns 0 when nothing was saved, so never-connected devices rank last in
        // LastConnectionBluetoothDeviceComparator.
        return applicationContext.getSharedPreferences(
            BluetoothUUIDUtils::class.java.name,
            Context.MODE_PRIVATE
        ).getLong(bluetoothDevice.address.toString() + "_last_connection", 0)
    }

    /**
     * Retrieve uuid for a bluetooth device
     *
     * @param applicationContext the application context
     * @param bluetoothDevice    the bluetooth device
     */
    fun getUuidForBluetoothDevice(
        applicationContext: Context,
        bluetoothDevice: BluetoothDevice
    ): String? {
        // log action
        AudioCallSession.instance.logger?.info(2, message = "BluetoothUUIDUtils.getUuidForBluetoothDevice | retrieving last valid connection uuid for device ${bluetoothDevice.aliasOrName} ...")

        // This returns null when no UUID was saved for this address.
        return applicationContext.getSharedPreferences(
            BluetoothUUIDUtils::class.java.name,
            Context.MODE_PRIVATE
        ).getString(bluetoothDevice.address.toString() + "_uuid", null)
    }

    /**
     * Saves a bluetooth uuid for a bluetooth device
     *
     * @param applicationContext the application context
     * @param bluetoothDevice    the bluetooth device
     * @param uuid               the device uuid
     */
    @SuppressLint("ApplySharedPref")
    fun saveUuidForBluetoothDevice(
        applicationContext: Context,
        bluetoothDevice: BluetoothDevice,
        uuid: UUID
    ) {
        // log action
        AudioCallSession.instance.logger?.info(2, message = "BluetoothUUIDUtils.saveUuidForBluetoothDevice | saving valid UUID $uuid for device ${bluetoothDevice.aliasOrName} ...")

        // The UUID is stored in its string form, so readers must parse it back with
        // UUID.fromString. Saving again overwrites the previous value.
        applicationContext.getSharedPreferences(
            BluetoothUUIDUtils::class.java.name,
            Context.MODE_PRIVATE
        ).edit().putString(bluetoothDevice.address.toString() + "_uuid", uuid.toString())
            .commit()
    }
}
