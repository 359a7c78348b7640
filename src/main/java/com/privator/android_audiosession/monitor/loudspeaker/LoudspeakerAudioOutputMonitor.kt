/*
 * Reports the built-in loudspeaker as an attached output device whenever the hardware has one, and
 * never detaches it. Presence is checked once, at construction. The start method notifies every
 * registered observer after the base start, and observers added later while running get the same
 * attach at once. The observer collection is a dynamic proxy that must exist before the instance
 * does, so a companion function builds it and passes it to the base constructor.
 */
package com.privator.android_audiosession.monitor.loudspeaker

import android.content.Context

import com.badoo.mobile.util.WeakHandler
import com.privator.android_audiosession.extensions.hasLoudspeaker
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorState
import com.privator.android_audiosession.monitor.BaseAudioOutputDeviceMonitor
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_common.observer.BaseObserverCollection
import com.privator.android_common.observer.ObserverCollection

import java.lang.reflect.Proxy
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class LoudspeakerAudioOutputMonitor(private val applicationContext: Context) : BaseAudioOutputDeviceMonitor<AudioOutputDevice.LOUDSPEAKER>(createObserverCollection()) {

    /**
     * Read once when the monitor is built; every later start reuses this value instead of checking
     * again.
     */
    private val hasAudioOutput = applicationContext.hasLoudspeaker()
    private val speakerPhone = AudioOutputDevice.LOUDSPEAKER()

    companion object {
        /**
         * Builds a proxied observer collection dispatching on a single thread executor.
         */
        private fun createObserverCollection(): ObserverCollection<AudioOutputDeviceMonitorObserver<AudioOutputDevice.LOUDSPEAKER>> {
            val handler = WeakHandler()
            val service: ExecutorService? = Executors.newSingleThreadExecutor()
            // The BaseObserverCollection serves as the proxy's invocation handler. Every call made
            // through the returned ObserverCollection is passed to that object, which was built
            // with the WeakHandler and the single-thread executor.
            val invocationHandler =
                if (service != null) BaseObserverCollection<AudioOutputDeviceMonitorObserver<AudioOutputDevice.LOUDSPEAKER>>(handler, service)
                else BaseObserverCollection<AudioOutputDeviceMonitorObserver<AudioOutputDevice.LOUDSPEAKER>>(handler)
            @Suppress("UNCHECKED_CAST")
            return Proxy.newProxyInstance(
                ObserverCollection::class.java.classLoader,
                arrayOf(ObserverCollection::class.java),
                invocationHandler
            ) as ObserverCollection<AudioOutputDeviceMonitorObserver<AudioOutputDevice.LOUDSPEAKER>>
        }
    }

    override fun addObserver(observer: AudioOutputDeviceMonitorObserver<AudioOutputDevice.LOUDSPEAKER>) {
        super.addObserver(observer)
        // Skipped before start, since start itself notifies every observer registered by then.
        if (state == AudioOutputDeviceMonitorState.RUNNING && hasAudioOutput) {
            AudioCallSession.getInstance().logger?.info(2, message = "LoudspeakerAudioOutputMonitor.addObserver | loudspeaker available notifying observer $observer...")
            observer.onAudioOutputDeviceAttached(speakerPhone)
        }
    }

    override fun start() {
        super.start()

        // Without a loudspeaker the monitor still starts but never reports a device.
        if (!hasAudioOutput) return

        observerCollection.forEach {
            AudioCallSession.getInstance().logger?.info(2, message = "LoudspeakerAudioOutputMonitor.start | notifying earpiece attached for observer $it...")
            it.onAudioOutputDeviceAttached(speakerPhone)
        }
    }

}
