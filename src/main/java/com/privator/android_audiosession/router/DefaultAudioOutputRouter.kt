/*
 * Routes audio output for a call: Bluetooth devices are handed to a BluetoothAudioOutputRouter,
 * while any other device is applied directly through the AudioManager speakerphone flag. Progress
 * is reported through onRouterItemChangedObservers, a dynamic proxy whose calls are handled by a
 * BaseObserverCollection. Bluetooth events return through bluetoothOnRouterItemChangedListener and
 * are re-published to the same observers. The shared currentDevice field lets route skip a device
 * that is already active.
 */
package com.privator.android_audiosession.router

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_common.observer.BaseObserverCollection
import java.lang.reflect.Proxy
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The [AudioOutputRouter] implementation.
 */
class DefaultAudioOutputRouter(applicationContext: Context) : AudioOutputRouter<AudioOutputDevice> {

    /**
     * Only onItemConnected records the Bluetooth device as current, so it becomes current after
     * its connection succeeds, not while it is still connecting.
     */
    private val bluetoothOnRouterItemChangedListener = object : OnRouterItemChangedObserver<AudioOutputDevice.BLUETOOTH> {
        override fun onItemConnected(item: AudioOutputDevice.BLUETOOTH) {
            currentDevice = item
            onRouterItemChangedObservers.onItemConnected(item)
        }

        override fun onItemConnecting(item: AudioOutputDevice.BLUETOOTH) {
            onRouterItemChangedObservers.onItemConnecting(item)
        }

        override fun onItemUpdated(item: AudioOutputDevice.BLUETOOTH) {
            onRouterItemChangedObservers.onItemUpdated(item)
        }

        override fun onItemConnectionFailed(item: AudioOutputDevice.BLUETOOTH, error: Throwable) {
            onRouterItemChangedObservers.onItemConnectionFailed(item, error)
        }

    }

    private val audioManager: AudioManager = applicationContext.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Null means no route is confirmed, for example while a Bluetooth route is pending.
     */
    private var currentDevice: AudioOutputDevice? = null

    // proxy forwarding every call to all the registered observers
    @Suppress("UNCHECKED_CAST")
    override val onRouterItemChangedObservers: RouterObserverCollection<AudioOutputDevice> = run {
        val handler = WeakHandler(Looper.getMainLooper())
        val executor: ExecutorService? = Executors.newSingleThreadExecutor()
        val observerCollection =
                if (executor != null) BaseObserverCollection<OnRouterItemChangedObserver<AudioOutputDevice>>(handler, executor)
                else BaseObserverCollection<OnRouterItemChangedObserver<AudioOutputDevice>>(handler)
        // Every call on the returned RouterObserverCollection goes to observerCollection's invoke
        // as the invocation handler.
        Proxy.newProxyInstance(
                RouterObserverCollection::class.java.classLoader,
                arrayOf(RouterObserverCollection::class.java),
                observerCollection
        ) as RouterObserverCollection<AudioOutputDevice>
    }

    /**
     * Property initializers run in declaration order, so the listener declared above is already
     * set when it is registered here.
     */
    internal val bluetoothAudioOutputRouter: BluetoothAudioOutputRouter = BluetoothAudioOutputRouter(applicationContext).also {
        it.addObserver(bluetoothOnRouterItemChangedListener)
    }

    override fun addObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice>) {
        onRouterItemChangedObservers.add(observer)
    }

    override fun removeObserver(observer: OnRouterItemChangedObserver<AudioOutputDevice>) {
        onRouterItemChangedObservers.remove(observer)
    }

    override fun route(item: AudioOutputDevice) {
        if (currentDevice == item) return
        AudioCallSession.instance.logger?.debug(2, message = "AudioOutputRouter.route | Internal setting audio device: $item")
        when (item) {
            is AudioOutputDevice.BLUETOOTH -> {
                // Cleared so that a later request for the previous device is not skipped. For
                // example, after LOUDSPEAKER, a pending Bluetooth route followed by LOUDSPEAKER
                // again still re-applies the speaker.
                currentDevice = null
                bluetoothAudioOutputRouter.route(item)
            }
            else -> {
                // Bluetooth SCO audio is stopped before any non-Bluetooth route is applied.
                bluetoothAudioOutputRouter.stopScoAudio()
                onRouterItemChangedObservers.onItemConnecting(item)
                // NONE leaves the speakerphone flag untouched. LOUDSPEAKER sets it to true, and
                // any other device, such as WIRED_HEADSET, sets it to false.
                if (item !is AudioOutputDevice.NONE) audioManager.isSpeakerphoneOn = item is AudioOutputDevice.LOUDSPEAKER
                currentDevice = item
                onRouterItemChangedObservers.onItemConnected(item)
            }
        }
    }

    override fun dispose() {
        AudioCallSession.instance.logger?.info(2, message = "AudioOutputRouter.dispose | disposing router...")
        onRouterItemChangedObservers.clear()
        bluetoothAudioOutputRouter.dispose()
    }
}
