package com.privator.android_audiosession.extensions

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus
import com.privator.android_audiosession.monitor.bluetooth.BluetoothSocketConnector
import com.privator.android_audiosession.monitor.bluetooth.BluetoothUUIDUtils
import com.privator.android_audiosession.session.AudioCallSession
import java.util.UUID

/**
 * The name the user gave the device, else its own; null when it can't be read (no Bluetooth permission).
 */
val BluetoothDevice.aliasOrName: String?
    @SuppressLint("MissingPermission")
    get() = runCatching { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) alias ?: name else name }.getOrNull()

fun BluetoothDevice.toAudioOutputDevice(status: BluetoothConnectionStatus): AudioOutputDevice.BLUETOOTH =
    AudioOutputDevice.BLUETOOTH(address).also {
        it.address = address
        it.name = aliasOrName
        it.bluetoothConnectionStatus = status
    }

fun BluetoothDevice.isAirpods(): Boolean = aliasOrName?.contains("airpods", ignoreCase = true) == true

/**
 * Tries an RFCOMM connection to the device on [uuid]; on success the uuid and the time are kept as the
 * device's last good connection.
 */
@Suppress("DEPRECATION")
fun BluetoothDevice.canConnect(applicationContext: Context, uuid: UUID): Boolean {
    val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
    val socket = runCatching { BluetoothSocketConnector(this, false, adapter, uuid, AudioCallSession.instance.logger).connect() }
        .getOrNull() ?: return false
    runCatching { socket.close() }
    BluetoothUUIDUtils.saveUuidForBluetoothDevice(applicationContext, this, uuid)
    BluetoothUUIDUtils.saveLastConnectionForBluetoothDevice(applicationContext, this)
    return true
}

/*
 * The active device and connect are hidden BluetoothHeadset methods (API 28+), reached by reflection. Where
 * the compile SDK shows getActiveDevice and setActiveDevice, callers bind to those members instead.
 */
private fun BluetoothHeadset.callHidden(name: String, vararg devices: BluetoothDevice): Any? = runCatching {
    javaClass.getMethod(name, *Array(devices.size) { BluetoothDevice::class.java }).invoke(this, *devices)
}.getOrNull()

fun BluetoothHeadset.canGetActiveDevice(): Boolean = runCatching { javaClass.getMethod("getActiveDevice") }.isSuccess

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun BluetoothHeadset.getActiveDevice(): BluetoothDevice? = callHidden("getActiveDevice") as? BluetoothDevice

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun BluetoothHeadset.setActiveDevice(device: BluetoothDevice): Boolean = callHidden("setActiveDevice", device) == true

fun BluetoothHeadset.connectBluetoothDevice(device: BluetoothDevice): Boolean = callHidden("connect", device) == true

@SuppressLint("MissingPermission")
fun BluetoothHeadset.getBluetoothConnectionStatus(device: BluetoothDevice): BluetoothConnectionStatus = when {
    isAudioConnected(device) -> BluetoothConnectionStatus.PLAYING_AUDIO
    else -> when (getConnectionState(device)) {
        BluetoothProfile.STATE_CONNECTED ->
            if (canGetActiveDevice() && getActiveDevice() == device) BluetoothConnectionStatus.ACTIVE else BluetoothConnectionStatus.CONNECTED
        BluetoothProfile.STATE_CONNECTING -> BluetoothConnectionStatus.CONNECTING
        else -> BluetoothConnectionStatus.AVAILABLE
    }
}

/**
 * The paired headsets that are not connected.
 */
@SuppressLint("MissingPermission")
fun BluetoothHeadset.getDisconnectedBluetoothDevices(): Collection<BluetoothDevice> =
    getDevicesMatchingConnectionStates(intArrayOf(BluetoothProfile.STATE_DISCONNECTED))

/**
 * The uuids to try on each paired headset that is not connected: the last one that connected first,
 * then those the device offers.
 */
@SuppressLint("MissingPermission")
fun BluetoothHeadset.getDisconnectedBluetoothDeviceUUIDsMap(applicationContext: Context): Map<BluetoothDevice, List<UUID>> =
    getDisconnectedBluetoothDevices().associateWith { device ->
        val saved = BluetoothUUIDUtils.getUuidForBluetoothDevice(applicationContext, device)?.let { UUID.fromString(it) }
        (listOfNotNull(saved) + (runCatching { device.uuids }.getOrNull()?.map { it.uuid } ?: emptyList())).distinct()
    }.filterValues { it.isNotEmpty() }
