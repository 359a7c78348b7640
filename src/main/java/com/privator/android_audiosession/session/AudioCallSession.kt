package com.privator.android_audiosession.session

import android.content.Context
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitor
import com.privator.android_audiosession.monitor.bluetooth.BluetoothAudioOutputMonitor
import com.privator.android_audiosession.monitor.bluetooth.BluetoothNearbyDisconnectedAudioOutputMonitor
import com.privator.android_audiosession.monitor.earpiece.EarpieceAudioOutputMonitor
import com.privator.android_audiosession.monitor.loudspeaker.LoudspeakerAudioOutputMonitor
import com.privator.android_audiosession.monitor.wired_headset.WiredHeadsetAudioOutputMonitor
import com.privator.android_audiosession.registry.AudioOutputDeviceMonitorRegistryUpdater
import com.privator.android_audiosession.registry.AudioOutputDeviceRegistry
import com.privator.android_audiosession.registry.BluetoothAudioOutputDeviceMonitorRegistryUpdater
import com.privator.android_audiosession.registry.BluetoothDeviceBatteryLevelRegistryUpdater
import com.privator.android_audiosession.registry.ExternalOutputFirstAudioOutputDeviceRegistrySortStrategy
import com.privator.android_audiosession.router.DefaultAudioOutputRouter
import com.privator.android_audiosession.router.LastConnectedDeviceRoutingStrategy
import com.privator.android_audiosession.router.OnRouterItemChangedObserver
import com.privator.android_audiosession.router.RegistryAwareAudioOutputRouter
import com.privator.android_audiosession.utils.AudioCallSessionLogger

/**
 * The audio of a call. While the session runs, the monitors report the outputs found to the registry,
 * which keeps them with external outputs first, and the router sends the audio to the output that its
 * strategy (the last connected headset) or the user picks; the observers hear of every route.
 */
class AudioCallSession private constructor() {

    companion object {
        /**
         * The session of this process.
         */
        val instance = AudioCallSession()

        @JvmName("sessionInstance")
        fun getInstance() = instance
    }

    var logger: AudioCallSessionLogger? = null

    internal var registry: AudioOutputDeviceRegistry? = null
        private set
    private var router: RegistryAwareAudioOutputRouter? = null
    private var monitors = emptyList<AudioOutputDeviceMonitor<*>>()
    private var updaters = emptyList<AudioOutputDeviceMonitorRegistryUpdater<*>>()
    private var batteryLevelUpdater: BluetoothDeviceBatteryLevelRegistryUpdater? = null
    private val observers = mutableListOf<OnRouterItemChangedObserver<AudioOutputDevice>>()

    /**
     * The output the audio goes to, null while the session is stopped.
     */
    val currentAudioOutputDevice: AudioOutputDevice?
        get() = registry?.currentItem

    /**
     * Starts the session; does nothing while it runs.
     *
     * @param defaultAudioOutputDevice the output taken when the call starts with no headset
     */
    @JvmOverloads
    fun start(context: Context, defaultAudioOutputDevice: AudioOutputDevice = AudioOutputDevice.EARPIECE()) {
        if (registry != null) return
        val applicationContext = context.applicationContext
        val registry = AudioOutputDeviceRegistry().also { it.sortStrategy = ExternalOutputFirstAudioOutputDeviceRegistrySortStrategy() }
        val strategy = LastConnectedDeviceRoutingStrategy(applicationContext, defaultAudioOutputDevice)
        val router = RegistryAwareAudioOutputRouter(registry, DefaultAudioOutputRouter(applicationContext), strategy)
        observers.forEach { router.addObserver(it) }
        val earpiece = EarpieceAudioOutputMonitor(applicationContext)
        val loudspeaker = LoudspeakerAudioOutputMonitor(applicationContext)
        val wiredHeadset = WiredHeadsetAudioOutputMonitor(applicationContext)
        val bluetooth = BluetoothAudioOutputMonitor(applicationContext)
        val nearbyBluetooth = BluetoothNearbyDisconnectedAudioOutputMonitor(applicationContext)
        this.registry = registry
        this.router = router
        monitors = listOf(earpiece, loudspeaker, wiredHeadset, bluetooth, nearbyBluetooth)
        updaters = listOf(
            AudioOutputDeviceMonitorRegistryUpdater(earpiece, registry),
            AudioOutputDeviceMonitorRegistryUpdater(loudspeaker, registry),
            AudioOutputDeviceMonitorRegistryUpdater(wiredHeadset, registry),
            BluetoothAudioOutputDeviceMonitorRegistryUpdater(bluetooth, registry, strategy),
            AudioOutputDeviceMonitorRegistryUpdater(nearbyBluetooth, registry)
        )
        updaters.forEach { it.bind() }
        batteryLevelUpdater = BluetoothDeviceBatteryLevelRegistryUpdater(applicationContext, registry).also { it.bind() }
        monitors.forEach { it.start() }
    }

    /**
     * Sends the audio to the output the user chose.
     */
    fun route(audioOutputDevice: AudioOutputDevice) {
        router?.route(audioOutputDevice)
    }

    fun addObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice>) {
        observers.add(observer)
        router?.addObserver(observer)
    }

    fun removeObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice>) {
        observers.remove(observer)
        router?.removeObserver(observer)
    }

    /**
     * Stops the monitors and releases the routing: receivers, headset proxies and observers.
     */
    fun stop() {
        val registry = registry ?: return
        monitors.forEach { it.stop() }
        updaters.forEach { it.unbind() }
        batteryLevelUpdater?.unbind()
        router?.dispose()
        registry.clear()
        this.registry = null
        router = null
        monitors = emptyList()
        updaters = emptyList()
        batteryLevelUpdater = null
    }
}
