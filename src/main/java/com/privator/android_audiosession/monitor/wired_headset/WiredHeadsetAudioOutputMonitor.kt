/*
 * Concrete wired-headset monitor that keeps one availability flag and turns every write of it into
 * attached or detached notifications to all observers. The base receiver callbacks set the flag,
 * and a newly added observer is told about a headset that is already flagged. Start reconciles the
 * flag with AudioManager and then announces a headset that is still present.
 */
package com.privator.android_audiosession.monitor.wired_headset

import android.content.Context
import android.media.AudioManager
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorState
import com.privator.android_audiosession.session.AudioCallSession

/**
 * Standard [AudioOutputDevice.WIRED_HEADSET] [AudioOutputDeviceMonitor]
 *
 * @param applicationContext application context
 */
@Suppress("CanBeParameter")
open class WiredHeadsetAudioOutputMonitor(
    applicationContext: Context
) : BaseWiredHeadsetAudioOutputMonitor<AudioOutputDevice.WIRED_HEADSET>(applicationContext) {

    /**
     * The setter notifies on every assignment, even when the value is unchanged, and reads the new
     * value back, so two unplug events in a row give two detached calls.
     */
    internal var isWiredHeadsetAvailable: Boolean = false
        set(value) {
            field = value
            observerCollection.forEach {
                if (isWiredHeadsetAvailable)
                    it.onAudioOutputDeviceAttached(wiredHeadsetAudioOutputDevice)
                else
                    it.onAudioOutputDeviceDetached(wiredHeadsetAudioOutputDevice)
            }
        }

    /**
     * This shared instance is sent by the setter and by start, while addObserver sends a fresh
     * instance instead.
     */
    private val wiredHeadsetAudioOutputDevice = AudioOutputDevice.WIRED_HEADSET()

    /**
     * Used only in start, to check whether a headset is actually connected.
     */
    private val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    override fun addObserver(observer: AudioOutputDeviceMonitorObserver<AudioOutputDevice.WIRED_HEADSET>) {
        super.addObserver(observer)
        // The replay lets an observer added after the plug still learn about the headset; nothing
        // is sent while the flag is false.
        if (isWiredHeadsetAvailable) {
            AudioCallSession.instance.logger?.info(2, message = "WiredHeadsetAudioOutputMonitor.start | notifying wired headset attached for observer $observer...")
            observer.onAudioOutputDeviceAttached(AudioOutputDevice.WIRED_HEADSET())
        }
    }

    override fun onWiredHeadsetPlugged() {
        isWiredHeadsetAvailable = true
    }

    override fun onWiredHeadsetUnplugged() {
        isWiredHeadsetAvailable = false
    }


    override fun start() {
        super.start()
        // The receiver is unregistered between stop and start, so an unplug in that gap is missed;
        // if AudioManager now reports no headset, the setter sends detached to every observer.
        if (isWiredHeadsetAvailable && !audioManager.isWiredHeadsetOn) {
            isWiredHeadsetAvailable = false
        }
        // Stop never resets the flag, so a headset seen before a stop is announced again here if still plugged in.
        // This only happens if the base start left the monitor running.
        if (isWiredHeadsetAvailable && state == AudioOutputDeviceMonitorState.RUNNING) {
            // This also reaches observers that already got the replay in addObserver while the
            // flag was true, so they receive attached a second time.
            observerCollection.forEach {
                AudioCallSession.instance.logger?.info(2, message = "WiredHeadsetAudioOutputMonitor.start | notifying wired headset attached for observer $it...")
                it.onAudioOutputDeviceAttached(wiredHeadsetAudioOutputDevice)
            }
        }
    }
}
