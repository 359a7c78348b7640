/*
 * Keeps the battery level of Bluetooth entries in the output device registry up to date. Levels
 * arrive either from the battery level receiver or from a low-power BLE scan of manufacturer data,
 * and both routes end in onBatteryLevelChanged, which writes a copied device with the new level
 * into the registry. The connection receiver and the headset profile proxy fill the airpods list
 * with devices for which isAirpods() is true. Every change to that list calls
 * enableAirpodsDiscoveryIfNeeded, which starts the scan when the list is non-empty and stops it
 * when it is empty. bind must be called before any callbacks arrive, and unbind unregisters the
 * receivers, releases the proxy and stops the scan.
 */
package com.privator.android_audiosession.registry

import android.Manifest
import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper

import androidx.core.content.ContextCompat

import com.badoo.mobile.util.WeakHandler
import com.privator.android_audiosession.extensions.isAirpods
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothDeviceBatteryLevelReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHeadsetConnectionReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHeadsetProfileProvider
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.BluetoothHeadsetProfileProviderRequestListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothDeviceBatteryLevelChangedListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHeadsetConnectionListener
import com.privator.android_audiosession.session.AudioCallSession

import java.util.Collections

// todo add documentation
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BluetoothDeviceBatteryLevelRegistryUpdater(
    private val applicationContext: Context,
    private val audioOutputDeviceRegistry: AudioOutputDeviceRegistry
) : OnBluetoothDeviceBatteryLevelChangedListener, OnBluetoothHeadsetConnectionListener,
    BluetoothHeadsetProfileProviderRequestListener {

    /**
     * Non-null while a scan is running or starting. startAirpodsBatteryDiscovery returns early
     * when it is set, so it acts as the "already scanning" flag, and both the stop path and the
     * failure path reset it.
     */
    private var btScanner: BluetoothLeScanner? = null
    /**
     * Kept so that stopScan gets the same callback instance the scan was started with.
     */
    private var scanCallback: ScanCallback? = null
    internal var batteryLevelReceiver: BluetoothDeviceBatteryLevelReceiver =
        BluetoothDeviceBatteryLevelReceiver(this)

    /**
     * Connected devices for which isAirpods() is true, without duplicates. Only the first entry
     * receives scan readings.
     */
    private val airpods = mutableListOf<BluetoothDevice>()

    private val RECENT_BEACONS_MAX_T_NS = 10000000000

    private val MODEL_AIRPODS_NORMAL = "airpods12"
    private val MODEL_AIRPODS_PRO = "airpodspro"

    /**
     * Scan callbacks are not tied to the main thread, so registry updates are posted through this
     * handler on the main looper.
     */
    private var mainHandler = WeakHandler(Looper.getMainLooper())
    internal var bluetoothHeadsetConnectionReceiver =
        BluetoothHeadsetConnectionReceiver(this)
    private val bluetoothHeadsetProfileProvider: BluetoothHeadsetProfileProvider =
        BluetoothHeadsetProfileProvider(applicationContext, this)

    /**
     * Formats each byte as two upper-case hex digits, negative bytes included. A 27-byte payload
     * therefore becomes 54 characters, and character i*2 is the high nibble of byte i.
     */
    internal fun decodeHex(bytes: ByteArray): String {

        val builder = StringBuilder()
        for (b in bytes) builder.append(String.format("%02X", b))
        return builder.toString()
    }

    /**
     * Reads the hex digit at index 10, which is the high nibble of byte 5, and reports flipped
     * when its 0x02 bit is clear. For example, 'B' (1011) gives not flipped and '1' gives flipped.
     * It throws if rawData is shorter than 11 characters.
     */
    internal fun isFlipped(rawData: String): Boolean {
        return (Integer.parseInt("" + rawData[10], 16) and 0x02) == 0
    }

    private fun enableAirpodsDiscoveryIfNeeded() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return

        // An empty list stops any running scan. Otherwise start is called, and it returns early if
        // a scan is already running.
        if (airpods.isEmpty()) {
            stopAirpodsDiscovery()
            return
        }
        startAirpodsBatteryDiscovery()
    }

    private fun getScanFilters(): List<ScanFilter> {

        // Only the first two bytes are masked, so any manufacturer 76 payload that starts with
        // 0x07, 0x19 passes and the remaining bytes are unconstrained.
        val manufacturerData = ByteArray(27)
        //Apple's manufacturer data
        val manufacturerDataMask = ByteArray(27)

        // type
        manufacturerData[0] = 0x07
        // length
        manufacturerData[1] = 0x19
        manufacturerDataMask[0] = 0xFF.toByte()
        manufacturerDataMask[1] = 0xFF.toByte()

        // Matches any bits within the mask
        val builder =
            ScanFilter.Builder().setManufacturerData(76, manufacturerData, manufacturerDataMask)

        return Collections.singletonList(builder.build())
    }

    private fun startAirpodsBatteryDiscovery() {
        // Without the location permission no scan is attempted. btScanner stays null, so a later
        // call can retry.
        if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_DENIED
        ) {
            AudioCallSession.instance.logger?.debug(
                "AudioCallSession",
                "Unable to start battery retrieve for airpods devices, please check location permission before..."
            )
            return
        }
        try {
            val btManager =
                applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

            val btAdapter = btManager.adapter
            if (btScanner != null)
                return
            btScanner = btAdapter.bluetoothLeScanner

            // btScanner is already assigned at this point, so the thrown exception relies on the
            // outer catch to clear it again.
            if (!btAdapter.isEnabled) {
                throw Exception("BT Off")
            }

            val scanFilters = getScanFilters()

            // With a 1000 ms report delay, results come in batches through onBatchScanResults
            // rather than one by one.
            val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .setReportDelay(1000L)
                .build()

            btScanner!!.startScan(
                scanFilters,
                scanSettings,
                object : ScanCallback() {
                    // Forwards each batched result to onScanResult with callbackType -1, a value
                    // that method ignores.
                    override fun onBatchScanResults(scanResults: MutableList<ScanResult>) {
                        for (result in scanResults)
                            onScanResult(-1, result)
                        super.onBatchScanResults(scanResults)
                    }

                    override fun onScanResult(callbackType: Int, result: ScanResult) {

                        try {

                            val scanRecord =
                                result.scanRecord ?: return
                            var appleData: ByteArray? = null
                            // Only payloads of exactly 27 bytes go on, which keeps the index reads
                            // below within the 54-character string.
                            if (scanRecord.getManufacturerSpecificData(76) != null) {
                                appleData = scanRecord.getManufacturerSpecificData(76)
                                appleData =
                                    if (appleData != null && appleData.size == 27) appleData else null
                            }

                            if (appleData != null) {

                                val rawData = decodeHex(appleData)

                                // the flipped flag tells which nibble belongs to which pod; 15 means no reading
                                val flipped = isFlipped(rawData)
                                // Digits 12 and 13 are the two nibbles of byte 6, and flipped
                                // swaps which nibble is taken for each pod.
                                val status = Integer.parseInt("" + rawData[if (flipped) 13 else 12], 16)

                                val leftPodBattery =
                                    Integer.parseInt("" + rawData[if (flipped) 12 else 13], 16)
                                val rightPodBattery = status

                                var xx = 0f
                                // Each nibble is scaled by 10. When both are present they are
                                // averaged, e.g. left 8 and right 6 give (6+8)/2*10 = 70. Left 15
                                // with right 6 gives 60, and both 15 give 0.
                                if (leftPodBattery != 15 && rightPodBattery != 15) {
                                    xx = (rightPodBattery + leftPodBattery).div(2F) * 10
                                } else if (rightPodBattery == 15 && leftPodBattery != 15) {
                                    // only one is in use
                                    xx = leftPodBattery * 10F
                                } else if (leftPodBattery == 15 && rightPodBattery != 15) {
                                    xx = rightPodBattery * 10F
                                } else {
                                    xx = 0F
                                }

                                // toInt truncates, e.g. left 7 and right 6 give 65.0, which
                                // becomes 65.
                                val battery = xx.toInt()
                                // The reading goes to whichever device is first in the list when
                                // the runnable runs, since the scan result's address is never
                                // compared. If the list has emptied by then, nothing happens.
                                mainHandler.post(Runnable {
                                    airpods.firstOrNull()?.also {
                                        onBatteryLevelChanged(it, battery)
                                    }
                                })
                            }

                        } catch (e: Throwable) {
                            AudioCallSession.instance.logger?.debug(
                                "AudioCallSession",
                                "Unable to scan for airpods battery " + e.message
                            )
                        }
                    }
                }.also { scanCallback = it }
            )
        } catch (e: Throwable) {
            // Cleared, so that the next start tries again.
            btScanner = null
            AudioCallSession.instance.logger?.debug(
                "AudioCallSession",
                "Unable to scan for airpods battery " + e.message
            )
        }
    }

    /**
     * Errors from stopScan are ignored, and the finally block always clears both fields so the
     * next start builds a fresh scanner and callback.
     */
    private fun stopAirpodsDiscovery() {
        try {
            // the scan is identified by the callback it was started with
            scanCallback?.let { btScanner?.stopScan(it) }
        } catch (e: Throwable) {
        } finally {
            scanCallback = null
            btScanner = null
        }
    }

    /**
     * Should be called to bind all dependencies
     */
    fun bind() {
        // Registers both receivers and requests the headset profile proxy. When the proxy arrives,
        // onBluetoothHeadsetProfileAvailable seeds the airpods list with devices that are already
        // connected.
        batteryLevelReceiver.enable(applicationContext.applicationContext)
        bluetoothHeadsetConnectionReceiver.enable(applicationContext)
        bluetoothHeadsetProfileProvider.getHeadsetProfileProxy()
    }

    /**
     * Should be called to unbind all dependencies
     */
    fun unbind() {
        // The scan is stopped last, and the airpods list itself is left as it is.
        batteryLevelReceiver.disable(applicationContext.applicationContext)
        bluetoothHeadsetConnectionReceiver.disable(applicationContext)
        bluetoothHeadsetProfileProvider.disposeHeadsetProfileProxy()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return

        stopAirpodsDiscovery()
    }

    override fun onBatteryLevelChanged(bluetoothDevice: BluetoothDevice, batteryLevel: Int) {

        // Finds the registry entry whose identifier equals the device's address. If there is no
        // match, or the match is not a BLUETOOTH entry, the call does nothing.
        val bluetooth = audioOutputDeviceRegistry.items.firstOrNull {
            it.identifier == bluetoothDevice.address
        } as? AudioOutputDevice.BLUETOOTH ?: return

        // An unchanged level returns early, so no update call is made for it.
        if (bluetooth.batteryLevel != null && bluetooth.batteryLevel == batteryLevel)
            return

        // A new BLUETOOTH object carrying the old entry's fields plus the new level is passed to
        // update, instead of changing the stored entry in place.
        audioOutputDeviceRegistry.update(
            AudioOutputDevice.BLUETOOTH(bluetooth.identifier).also {
                it.address = bluetooth.address
                it.name = bluetooth.name
                it.batteryLevel = batteryLevel
                it.bluetoothConnectionStatus = bluetooth.bluetoothConnectionStatus
            }
        )
    }

    override fun onBluetoothDeviceConnected(bluetoothDevice: BluetoothDevice) {
        // The contains check keeps the list free of duplicates, and the discovery check runs for
        // every device, whether or not it was added.
        if (bluetoothDevice.isAirpods() && !(airpods.contains(bluetoothDevice)))
            airpods.add(bluetoothDevice)
        enableAirpodsDiscoveryIfNeeded()
    }

    override fun onBluetoothDeviceDisconnected(bluetoothDevice: BluetoothDevice) {
        if (bluetoothDevice.isAirpods() && airpods.contains(bluetoothDevice))
            airpods.remove(bluetoothDevice)
        enableAirpodsDiscoveryIfNeeded()
    }

    override fun onBluetoothHeadsetProfileUnavailable() {

    }

    override fun onBluetoothHeadsetProfileAvailable(bluetoothHeadSet: BluetoothHeadset) {
        // Adds only qualifying devices that are not yet tracked, then re-evaluates the scan.
        val connectedDevices = bluetoothHeadSet.connectedDevices.filter {
            it.isAirpods() && !airpods.contains(it)
        }
        connectedDevices.forEach {
            airpods.add(it)
        }
        enableAirpodsDiscoveryIfNeeded()
    }

    override fun onBluetoothHeadsetProfileDisconnected(bluetoothHeadSet: BluetoothHeadset) {
        // Losing the profile drops every tracked device, which in turn stops the scan.
        airpods.clear()
        enableAirpodsDiscoveryIfNeeded()
    }

    override fun onBluetoothDeviceBecameActive(bluetoothDevice: BluetoothDevice) {}
}
