/*
 * Tracks paired Bluetooth headsets that are in range but not connected, and reports them to
 * observers as available audio outputs. When the headset proxy arrives or a headset disconnects,
 * discoverDisconnectedDevices starts a new coroutine on the IO dispatcher. That coroutine waits
 * seven seconds, then probes each disconnected device with its UUIDs, one UUID index per round,
 * across the devices sorted by LastConnectionBluetoothDeviceComparator. Each hit is recorded and
 * announced through a main-looper handler. Found devices are replayed to late observers and on
 * restart, and are withdrawn when their headset disconnects or Bluetooth turns off.
 */
package com.privator.android_audiosession.monitor.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.Context
import android.os.Build
import android.os.Looper

import com.badoo.mobile.util.WeakHandler
import com.privator.android_audiosession.extensions.aliasOrName
import com.privator.android_audiosession.extensions.canConnect
import com.privator.android_audiosession.extensions.getBluetoothConnectionStatus
import com.privator.android_audiosession.extensions.getDisconnectedBluetoothDeviceUUIDsMap
import com.privator.android_audiosession.extensions.toAudioOutputDevice
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.AVAILABLE
import com.privator.android_audiosession.model.AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.DISCONNECTED
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorState.RUNNING
import com.privator.android_audiosession.session.AudioCallSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Discovers nearby bluetooth devices that are already paired but not connected
 *
 * @property applicationContext [Context]
 */
internal class BluetoothNearbyDisconnectedAudioOutputMonitor(private val applicationContext: Context) :
    BaseBluetoothAudioOutputMonitor(applicationContext) {

    /**
     * Set only when the headset profile proxy becomes available; while it is null, a scan ends
     * before probing anything.
     */
    private var bluetoothHeadsetProxy: BluetoothHeadset? = null
    /**
     * Devices that passed a probe; a device is removed when its headset disconnects, and the whole
     * set is emptied when Bluetooth turns off, but stop leaves it intact so start can replay it.
     */
    private val availableNearbyBluetoothDevices = HashSet<BLUETOOTH>()
    /**
     * Filled from the proxy's connected devices; used only to decide whether a headset disconnect
     * must be announced as a detach.
     */
    private val connectedBluetoothDevices = HashSet<BLUETOOTH>()
    /**
     * Replaced for each scan so that cancelling the previous scope stops the previous scan; null
     * until the first scan.
     */
    private var discoverDisconnectedCoroutineScope: CoroutineScope? = null
    private val mainThreadHandler = WeakHandler(Looper.getMainLooper())

    private fun discoverDisconnectedDevices() {
        // If disabled, return
        if (state != RUNNING) return
        // Interrupt existing coroutine if any and create new
        prepareCoroutineScope()

        // The new scope's hash tags every log line of this scan, which tells overlapping scans
        // apart.
        val coroutineID = discoverDisconnectedCoroutineScope.hashCode()
        discoverDisconnectedCoroutineScope!!.launch {
            // Wait before starting the scan
            delay(7000)
            if (!isActive) return@launch

            AudioCallSession.instance.logger?.debug(2, message = "=============================================")
            AudioCallSession.instance.logger?.debug(2, message = "submit discover task for turned on devices that are already paired but not connected... @coroutine $coroutineID")
            // Devices come mapped to their UUID lists; without a proxy the coroutine returns here.
            val disconnectedBluetoothDevicesUUIDMap = bluetoothHeadsetProxy?.getDisconnectedBluetoothDeviceUUIDsMap(applicationContext) ?: return@launch
            AudioCallSession.instance.logger?.debug(2, message = "discover task will be tested on the following devices... @coroutine $coroutineID")
            val devices = disconnectedBluetoothDevicesUUIDMap.keys.sortedWith(LastConnectionBluetoothDeviceComparator(applicationContext))
            // The number of rounds equals the longest UUID list; for example, device A with 3
            // UUIDs and B with 1 gives rounds 0, 1 and 2, with B probed only in round 0.
            val uuidsMaxAttempts = disconnectedBluetoothDevicesUUIDMap.values.maxByOrNull { it.size }?.size ?: 0
            (0 until uuidsMaxAttempts).forEach { attempt ->
                if (!isActive) return@launch
                AudioCallSession.instance.logger?.debug(2, message = "=============================================")
                AudioCallSession.instance.logger?.debug(2, message = "Scan attempt $attempt @coroutine $coroutineID\n\n")

                devices.forEach { device ->
                    if (!isActive) return@launch
                    disconnectedBluetoothDevicesUUIDMap[device]?.let { uuids ->
                        if (attempt <= uuids.size - 1 && device.canConnect(applicationContext, uuids[attempt])) {
                            val blDevice = device.toAudioOutputDevice(AVAILABLE)
                            AudioCallSession.instance.logger?.debug(2, message = "Scan attempt successful for device ${device.aliasOrName} with attempt n.$attempt @coroutine $coroutineID\n\n")
                            // The set change and the observer callback are posted to the main
                            // looper rather than run on the IO thread.
                            mainThreadHandler.post {
                                availableNearbyBluetoothDevices.add(blDevice)
                                onAudioOutputDeviceAttached(blDevice)
                            }
                        }
                    }
                }
            }
            AudioCallSession.instance.logger?.debug(2, message = "bluetooth nearby discover task completed.. @coroutine $coroutineID")
            AudioCallSession.instance.logger?.debug(2, message = "=============================================")
        }
    }

    private fun prepareCoroutineScope() {
        // Cancelling first means a new trigger restarts the seven-second wait instead of running a
        // second scan alongside.
        interruptDiscovery()
        discoverDisconnectedCoroutineScope = CoroutineScope(Dispatchers.IO)
    }

    override fun addObserver(observer: AudioOutputDeviceMonitorObserver<BLUETOOTH>) {
        super.addObserver(observer)
        if (state != RUNNING) return
        // A late observer receives every device found so far, re-marked AVAILABLE, but only while
        // the monitor is running.
        availableNearbyBluetoothDevices.forEach { device ->
            device.bluetoothConnectionStatus = AVAILABLE
            observer.onAudioOutputDeviceAttached(device)
        }
    }

    override fun onScoAudioConnected() {
        // do nothing
    }

    override fun onScoAudioDisconnected() {
        // do nothing
    }

    override fun onBluetoothTurnedOff() {
        connectedBluetoothDevices.clear()
        // The set is copied before it is cleared, because the detach callbacks run later on the
        // main looper.
        val availableBluetoothDevices = ArrayList<BLUETOOTH>()
        availableBluetoothDevices.addAll(availableNearbyBluetoothDevices)
        availableNearbyBluetoothDevices.clear()
        // Notify listeners that the devices were detached
        mainThreadHandler.post {
            availableBluetoothDevices.forEach { device ->
                onAudioOutputDeviceDetached(device)
            }
        }
    }

    override fun onBluetoothTurnedOn() {
        // do nothing
    }

    override fun onBluetoothHeadsetBecameActive(bluetoothDevice: BluetoothDevice) {
        // do nothing
    }

    override fun onBluetoothHeadsetConnected(bluetoothDevice: BluetoothDevice) {
        // do nothing
    }

    /**
     * Any disconnect restarts the scan, even for a device this monitor never tracked; the detach
     * is posted only for devices found in one of the two sets.
     */
    override fun onBluetoothHeadsetDisconnected(bluetoothDevice: BluetoothDevice) {
        val device = bluetoothDevice.toAudioOutputDevice(DISCONNECTED)
        // Discover nearby paired but disconnected devices
        discoverDisconnectedDevices()
        if (!connectedBluetoothDevices.contains(device) && !availableNearbyBluetoothDevices.contains(device)) return
        availableNearbyBluetoothDevices.remove(device)
        connectedBluetoothDevices.remove(device)
        mainThreadHandler.post { onAudioOutputDeviceDetached(device) }
    }

    override fun onBluetoothHeadsetProxyProfileAvailable(bluetoothHeadSet: BluetoothHeadset) {
        bluetoothHeadsetProxy = bluetoothHeadSet
        // The status recorded for each connected device comes from the proxy at the moment it
        // becomes available.
        bluetoothHeadSet.connectedDevices.forEach {
            connectedBluetoothDevices.add(it.toAudioOutputDevice(bluetoothHeadsetProxy!!.getBluetoothConnectionStatus(it)))
        }
        // The connected set is filled before the scan is started here.
        discoverDisconnectedDevices()
    }

    override fun onBluetoothHeadsetProxyProfileDisconnected(bluetoothHeadSet: BluetoothHeadset) {
        // do nothing
    }

    override fun onBluetoothHeadsetProxyProfileUnavailable() {
        // do nothing
    }

    override fun start() {
        // Below Android P, super.start is never called, so no scan can run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            val logger = AudioCallSession.instance.logger
            logger?.debug(2, message = "=============================================")
            logger?.debug(2, message = "BluetoothNearbyDisconnectedAudioOutputMonitor task unavailable, due to device incompatibility")
            logger?.debug(2, message = "=============================================")
            return
        }

        super.start()
        // On restart, every observer receives the devices already found, each set back to
        // AVAILABLE.
        if (availableNearbyBluetoothDevices.isEmpty() || state != RUNNING) return
        observerCollection.forEach { observer ->
            availableNearbyBluetoothDevices.forEach { device ->
                device.bluetoothConnectionStatus = AVAILABLE
                observer.onAudioOutputDeviceAttached(device)
            }
        }
    }

    override fun stop() {
        super.stop()
        interruptDiscovery()
        // Available devices are kept through stop so that a later start can replay them.
        connectedBluetoothDevices.clear()
    }

    fun interruptDiscovery() {
        AudioCallSession.instance.logger?.warn(2, message = "Interrupt nearby bluetooth discovery")
        // Exceptions thrown while cancelling are swallowed; the cancelled scope stays in the field
        // until the next scan replaces it.
        runCatching { discoverDisconnectedCoroutineScope?.let { it.cancel() } }
    }
}
