/*
 * Abstract monitor that turns wired-headset plug broadcasts into the abstract plugged and
 * unplugged callbacks that subclasses implement. Its observer collection is a dynamic proxy over
 * ObserverCollection, whose invocation handler is a BaseObserverCollection built with a
 * WeakHandler and a single-thread executor. A WiredHeadsetReceiver created at construction
 * forwards each broadcast to those callbacks. Start runs the base start and then registers the
 * receiver, and stop runs the base stop and then unregisters it, so the two calls must alternate,
 * beginning with start.
 */
package com.privator.android_audiosession.monitor.wired_headset

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.badoo.mobile.util.WeakHandler
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver
import com.privator.android_audiosession.monitor.BaseAudioOutputDeviceMonitor
import com.privator.android_common.observer.BaseObserverCollection
import com.privator.android_common.observer.ObserverCollection
import java.lang.reflect.Proxy
import java.util.concurrent.Executors

/**
 * Base [AudioOutputDevice] monitor
 *
 * @property applicationContext application context
 *
 * @suppress
 */
@Suppress("UNCHECKED_CAST")
abstract class BaseWiredHeadsetAudioOutputMonitor<T : AudioOutputDevice>(private val applicationContext: Context)
    : BaseAudioOutputDeviceMonitor<T>(
    // proxy-backed observer collection dispatching through a single-thread executor
    observerCollection = Proxy.newProxyInstance(
        ObserverCollection::class.java.classLoader,
        arrayOf<Class<*>>(ObserverCollection::class.java),
        BaseObserverCollection<AudioOutputDeviceMonitorObserver<T>>(WeakHandler(), Executors.newSingleThreadExecutor())
    ) as ObserverCollection<AudioOutputDeviceMonitorObserver<T>>
) {

    /**
     * The same receiver instance is registered on every start and must be the one passed to
     * unregisterReceiver on stop.
     */
    internal var wiredHeadsetReceiver: WiredHeadsetReceiver

    /**
     * Callback triggered when a wired headset is plugged
     */
    abstract fun onWiredHeadsetPlugged()

    /**
     * Callback triggered when a wired headset is unplugged
     */
    abstract fun onWiredHeadsetUnplugged()

    init {
        // The qualified this is needed because inside the anonymous listener an unqualified call
        // would resolve to the listener's own method and recurse forever.
        wiredHeadsetReceiver = WiredHeadsetReceiver(object : WiredHeadsetReceiverListener {
            override fun onWiredHeadsetPlugged() {
                this@BaseWiredHeadsetAudioOutputMonitor.onWiredHeadsetPlugged()
            }

            override fun onWiredHeadsetUnplugged() {
                this@BaseWiredHeadsetAudioOutputMonitor.onWiredHeadsetUnplugged()
            }
        })
    }

    override fun start() {
        super.start()
        // Headset plug is a sticky broadcast, so registering delivers the last known state right
        // away; nothing is registered if the context yields no application context.
        applicationContext.applicationContext?.registerReceiver(wiredHeadsetReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
    }

    override fun stop() {
        super.stop()
        // Unregistering a receiver that is not registered throws IllegalArgumentException, and by
        // this point super.stop has already run.
        applicationContext.applicationContext?.unregisterReceiver(wiredHeadsetReceiver)
    }
}
