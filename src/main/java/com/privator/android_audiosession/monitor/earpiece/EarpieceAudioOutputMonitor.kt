/*
 * Reports the built-in earpiece as an attached or detached output device, treating a plugged wired
 * headset as hiding it. It builds on the wired-headset monitor base, whose plug and unplug
 * callbacks flip a headset flag here and send a detach or attach to every observer. The start
 * method decides whether the device has a usable earpiece. Observers added while the monitor is
 * running get a catch-up attach only when the earpiece exists and no headset is plugged.
 */
package com.privator.android_audiosession.monitor.earpiece

import android.content.Context

import com.privator.android_audiosession.extensions.hasEarpiece
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorState
import com.privator.android_audiosession.monitor.wired_headset.BaseWiredHeadsetAudioOutputMonitor
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_audiosession.utils.isGoogleGlass

internal class EarpieceAudioOutputMonitor(private val applicationContext: Context) : BaseWiredHeadsetAudioOutputMonitor<AudioOutputDevice.EARPIECE>(applicationContext) {

    /**
     * Stays false until start runs, so plug events before start only record the headset flag and
     * notify no one.
     */
    private var hasDeviceEarpiece: Boolean = false
    private var isWiredHeadsetPlugged: Boolean = false
    private val earpiece = AudioOutputDevice.EARPIECE()

    override fun addObserver(observer: AudioOutputDeviceMonitorObserver<AudioOutputDevice.EARPIECE>) {
        super.addObserver(observer)
        // Before the monitor runs, no attach is sent here; observers registered by then hear about
        // the earpiece from start instead.
        if (state != AudioOutputDeviceMonitorState.RUNNING)
            return

        if (hasDeviceEarpiece && !isWiredHeadsetPlugged) observer.onAudioOutputDeviceAttached(device = earpiece)
    }

    override fun onWiredHeadsetPlugged() {
        isWiredHeadsetPlugged = true
        if (!hasDeviceEarpiece) return

        AudioCallSession.getInstance().logger?.info(2, message = "EarpieceAudioOutputMonitor.onWiredHeadsetPlugged | earpiece detached...")

        observerCollection.forEach {
            AudioCallSession.getInstance().logger?.info(2, message = "EarpieceAudioOutputMonitor.onWiredHeadsetPlugged | notifying earpiece detached for observer $it...")
            it.onAudioOutputDeviceDetached(device = earpiece)
        }
    }

    override fun onWiredHeadsetUnplugged() {
        isWiredHeadsetPlugged = false
        if (!hasDeviceEarpiece) return
        AudioCallSession.getInstance().logger?.info(2, message = "EarpieceAudioOutputMonitor.onWiredHeadsetUnplugged | earpiece attached...")

        observerCollection.forEach {
            AudioCallSession.getInstance().logger?.info(2, message = "EarpieceAudioOutputMonitor.onWiredHeadsetUnplugged | notifying earpiece attached for observer $it...")
            it.onAudioOutputDeviceAttached(device = earpiece)
        }
    }

    override fun start() {
        // This is checked again on each start, not at construction. The earpiece counts as absent
        // when the hasEarpiece extension says so or when running on Google Glass.
        hasDeviceEarpiece = applicationContext.hasEarpiece() && !isGoogleGlass()

        if (hasDeviceEarpiece)
            observerCollection.forEach { it.onAudioOutputDeviceAttached(earpiece) }

        super.start()
    }

}
