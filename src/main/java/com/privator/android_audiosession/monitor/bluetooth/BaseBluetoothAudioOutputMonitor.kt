package com.privator.android_audiosession.monitor.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.Context

import com.badoo.mobile.util.WeakHandler
import com.privator.android_audiosession.extensions.aliasOrName
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorState
import com.privator.android_audiosession.monitor.BaseAudioOutputDeviceMonitor
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHardwareStateReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHeadsetConnectionReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.BluetoothHeadsetProfileProvider
import com.privator.android_audiosession.monitor.bluetooth.receiver.SCOAudioStateBroadcastReceiver
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.BluetoothHeadsetProfileProviderRequestListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHardwareStateListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnBluetoothHeadsetConnectionListener
import com.privator.android_audiosession.monitor.bluetooth.receiver.listener.OnSCOAudioStateUpdateListener
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_common.observer.BaseObserverCollection
import com.privator.android_common.observer.ObserverCollection

import java.lang.reflect.Proxy
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Base monitor of bluetooth audio output devices
 *
 * @param applicationContext Context
 */
abstract class BaseBluetoothAudioOutputMonitor(private val applicationContext: Context) :
    BaseAudioOutputDeviceMonitor<AudioOutputDevice.BLUETOOTH>(createObserverCollection()),
    BluetoothHeadsetProfileProviderRequestListener,
    OnBluetoothHardwareStateListener,
    OnBluetoothHeadsetConnectionListener,
    OnSCOAudioStateUpdateListener {

    /**
     * The collection is built in the companion because it is passed to the superclass constructor,
     * which runs before any instance member of this class exists.
     */
    companion object {
        /**
         * Observers are notified through a dynamic proxy backed by a [BaseObserverCollection]
         */
        private fun createObserverCollection(): ObserverCollection<AudioOutputDeviceMonitorObserver<AudioOutputDevice.BLUETOOTH>> {
            val handler = WeakHandler()
            val executor: ExecutorService? = Executors.newSingleThreadExecutor()
            val invocationHandler =
                if (executor != null) BaseObserverCollection<AudioOutputDeviceMonitorObserver<AudioOutputDevice.BLUETOOTH>>(handler, executor)
                else BaseObserverCollection<AudioOutputDeviceMonitorObserver<AudioOutputDevice.BLUETOOTH>>(handler)
            // Proxy builds an ObserverCollection implementation at runtime, and every call on it
            // (add, remove, forEach) is routed to invocationHandler. The cast is unchecked because
            // the generic type is erased at runtime.
            @Suppress("UNCHECKED_CAST")
            return Proxy.newProxyInstance(
                ObserverCollection::class.java.classLoader,
                arrayOf(ObserverCollection::class.java),
                invocationHandler
            ) as ObserverCollection<AudioOutputDeviceMonitorObserver<AudioOutputDevice.BLUETOOTH>>
        }
    }

    /**
     * These are assigned in the init block at the end of the class, and each one gets this monitor
     * as its listener.
     */
    internal var bluetoothHeadsetProfileProvider: BluetoothHeadsetProfileProvider
    internal var bluetoothHardwareStateReceiver: BluetoothHardwareStateReceiver
    internal var bluetoothHeadsetConnectionReceiver: BluetoothHeadsetConnectionReceiver
    internal var scoAudioStateBroadcastReceiver: SCOAudioStateBroadcastReceiver

    /**
     * Abstract method to implement when a bluetooth headset becomes active
     *
     * @param bluetoothDevice the bluetooth device
     */
    abstract fun onBluetoothHeadsetBecameActive(bluetoothDevice: BluetoothDevice)

    /**
     * Abstract method to implement when a bluetooth headset is connected
     *
     * @param bluetoothDevice the bluetooth device
     */
    abstract fun onBluetoothHeadsetConnected(bluetoothDevice: BluetoothDevice)

    /**
     * Abstract method to implement when a bluetooth headset is disconnected
     *
     * @param bluetoothDevice the bluetooth device
     */
    abstract fun onBluetoothHeadsetDisconnected(bluetoothDevice: BluetoothDevice)

    /**
     * Abstract method to implement when a bluetooth headset is available for use
     *
     * @param bluetoothHeadSet the bluetooth headset
     */
    abstract fun onBluetoothHeadsetProxyProfileAvailable(bluetoothHeadSet: BluetoothHeadset)

    /**
     * Abstract method to implement when a bluetooth headset is not available for use anymore
     *
     * @param bluetoothHeadSet the bluetooth headset
     */
    abstract fun onBluetoothHeadsetProxyProfileDisconnected(bluetoothHeadSet: BluetoothHeadset)

    /**
     * Abstract method to implement when a bluetooth headset is not available for use anymore
     */
    abstract fun onBluetoothHeadsetProxyProfileUnavailable()

    /**
     * Abstract method to implement when the Bluetooth hardware is turned off
     */
    abstract fun onBluetoothTurnedOff()

    /**
     * Abstract method to implement when the Bluetooth hardware is turned on
     */
    abstract fun onBluetoothTurnedOn()

    /**
     * On bluetooth device became active
     *
     * @param bluetoothDevice [BluetoothDevice] the bluetooth device
     */
    override fun onBluetoothDeviceBecameActive(bluetoothDevice: BluetoothDevice) {
        // All listener callbacks below share this gate: the abstract hooks run only while the
        // monitor is RUNNING.
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseBluetoothAudioOutputMonitor.onBluetoothDeviceBecameActive | bluetooth device became active ${bluetoothDevice.address} ${bluetoothDevice.aliasOrName}...")
        onBluetoothHeadsetBecameActive(bluetoothDevice)
    }

    /**
     * On bluetooth device connected
     *
     * @param bluetoothDevice [BluetoothDevice] the bluetooth device
     */
    override fun onBluetoothDeviceConnected(bluetoothDevice: BluetoothDevice) {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseBluetoothAudioOutputMonitor.onBluetoothDeviceConnected | bluetooth device connected ${bluetoothDevice.address} ${bluetoothDevice.aliasOrName}...")
        onBluetoothHeadsetConnected(bluetoothDevice)
    }

    /**
     * On bluetooth device disconnected
     *
     * @param bluetoothDevice [BluetoothDevice] the bluetooth device
     */
    override fun onBluetoothDeviceDisconnected(bluetoothDevice: BluetoothDevice) {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseBluetoothAudioOutputMonitor.onBluetoothDeviceDisconnected | bluetooth device disconnected ${bluetoothDevice.address} ${bluetoothDevice.aliasOrName}...")
        onBluetoothHeadsetDisconnected(bluetoothDevice)
    }

    /**
     * On bluetooth hardware switched off
     */
    override fun onBluetoothHardwareTurnedOff() {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseBluetoothAudioOutputMonitor.onBluetoothHardwareTurnedOn | bluetooth turned off...")
        onBluetoothTurnedOff()
    }

    /**
     * On bluetooth hardware switched on
     */
    override fun onBluetoothHardwareTurnedOn() {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseBluetoothAudioOutputMonitor.onBluetoothHardwareTurnedOn | bluetooth turned on...")
        onBluetoothTurnedOn()
    }

    /**
     * On bluetooth headset profile proxy available
     *
     * @param bluetoothHeadSet [BluetoothHeadset] the headset profile
     */
    override fun onBluetoothHeadsetProfileAvailable(bluetoothHeadSet: BluetoothHeadset) {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseBluetoothAudioOutputMonitor.onBluetoothHeadsetProfileAvailable | bluetooth headset proxy available...")
        onBluetoothHeadsetProxyProfileAvailable(bluetoothHeadSet)
    }

    /**
     * On bluetooth headset profile proxy disconnected
     *
     * @param bluetoothHeadSet [BluetoothHeadset] the headset profile
     */
    override fun onBluetoothHeadsetProfileDisconnected(bluetoothHeadSet: BluetoothHeadset) {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseBluetoothAudioOutputMonitor.onBluetoothHeadsetProfileDisconnected | bluetooth headset proxy disconnected...")
        onBluetoothHeadsetProxyProfileDisconnected(bluetoothHeadSet)
    }

    /**
     * On bluetooth headset profile unavailable
     */
    override fun onBluetoothHeadsetProfileUnavailable() {
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.warn(2, message = "BaseBluetoothAudioOutputMonitor.onBluetoothHeadsetProfileUnavailable | bluetooth headset proxy unavailable...")
        onBluetoothHeadsetProxyProfileUnavailable()
    }

    /**
     * Start the monitor
     */
    override fun start() {
        // This guard makes start() idempotent, so repeated calls never register the receivers or
        // request the proxy a second time.
        if (state == AudioOutputDeviceMonitorState.RUNNING) return
        AudioCallSession.instance.logger?.info(2, message = "BaseBluetoothAudioOutputMonitor.start | starting monitor $this...")
        // state becomes RUNNING before any receiver is enabled. A callback fired while
        // registering, or when the proxy result arrives, therefore passes the STOPPED gate instead
        // of being dropped.
        super.start()
        bluetoothHardwareStateReceiver.enable(applicationContext)
        bluetoothHeadsetConnectionReceiver.enable(applicationContext)
        scoAudioStateBroadcastReceiver.enable(applicationContext)
        // The proxy is requested after the receivers are enabled. Its result comes back through
        // onBluetoothHeadsetProfileAvailable or onBluetoothHeadsetProfileUnavailable.
        bluetoothHeadsetProfileProvider.getHeadsetProfileProxy()
    }

    /**
     * Stop the monitor
     */
    override fun stop() {
        // This guard makes stop() idempotent, so receivers are disabled only once per start.
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseBluetoothAudioOutputMonitor.stop | stopping monitor $this...")
        // state becomes STOPPED before teardown, so any callback delivered while the proxy is
        // disposed or the receivers are unregistered is ignored.
        super.stop()
        // Teardown releases the headset proxy first and then disables the receivers, the reverse
        // of the order used in start().
        bluetoothHeadsetProfileProvider.disposeHeadsetProfileProxy()
        bluetoothHardwareStateReceiver.disable(applicationContext)
        bluetoothHeadsetConnectionReceiver.disable(applicationContext)
        scoAudioStateBroadcastReceiver.disable(applicationContext)
    }

    /**
     * Initialize class
     */
    init {
        // Context.applicationContext is the process-wide context, so the provider keeps no
        // reference to a shorter-lived component even if one was passed in.
        val context = applicationContext.applicationContext
        // this is handed out before any subclass property is initialized. state is already STOPPED
        // from the base class, so any callback made during construction returns at the gate.
        bluetoothHeadsetProfileProvider = BluetoothHeadsetProfileProvider(context, this)
        bluetoothHardwareStateReceiver = BluetoothHardwareStateReceiver(this)
        bluetoothHeadsetConnectionReceiver = BluetoothHeadsetConnectionReceiver(this)
        scoAudioStateBroadcastReceiver = SCOAudioStateBroadcastReceiver(this)
    }
}
