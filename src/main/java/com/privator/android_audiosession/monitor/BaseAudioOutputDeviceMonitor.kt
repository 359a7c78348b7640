package com.privator.android_audiosession.monitor

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_common.observer.ObserverCollection

/**
 * Base implementation of [AudioOutputDeviceMonitor]
 *
 * @param observerCollection An object that manages observer classes and notifies them of monitor events.
 */
abstract class BaseAudioOutputDeviceMonitor<T : AudioOutputDevice>(internal var observerCollection: ObserverCollection<AudioOutputDeviceMonitorObserver<T>>) : AudioOutputDeviceMonitor<T>,
    AudioOutputDeviceMonitorObserver<T> {

    /**
     * The current state of the monitor
     */
    override var state: AudioOutputDeviceMonitorState = AudioOutputDeviceMonitorState.STOPPED

    /**
     * Adds an observer to the monitor
     *
     * @param observer the [AudioOutputDeviceMonitorObserver] to observe
     */
    override fun addObserver(observer: AudioOutputDeviceMonitorObserver<T>) {
        // Observers can be added or removed in any state. One added while STOPPED receives events
        // only once start() is called.
        observerCollection.add(observer)
        AudioCallSession.instance.logger?.info(2, message = "BaseAudioOutputDeviceMonitor.onBluetoothHardwareTurnedOn | adding monitor observer $observer...")
    }

    /**
     * On audio output device attached
     *
     * @param device [AudioOutputDevice] the audio output device
     */
    override fun onAudioOutputDeviceAttached(device: T) {
        // While STOPPED, attach events are dropped rather than queued, so observers hear only
        // about devices attached after start().
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseAudioOutputDeviceMonitor.onAudioOutputDeviceAttached | on audio output device attached ${device.name}...")
        // Every registered observer is notified. The thread and the delivery mechanism depend on
        // the ObserverCollection passed in.
        observerCollection.forEach {
            AudioCallSession.instance.logger?.info(2, message = "BaseAudioOutputDeviceMonitor.onAudioOutputDeviceAttached | on audio output device attached ${device.name} notifying observer $it...")
            it.onAudioOutputDeviceAttached(device)
        }
    }

    /**
     * On audio output device detached
     *
     * @param device [AudioOutputDevice] the audio output device
     */
    override fun onAudioOutputDeviceDetached(device: T) {
        // Same STOPPED gate as for attach: detach events before start() or after stop() never
        // reach observers.
        if (state == AudioOutputDeviceMonitorState.STOPPED) return
        AudioCallSession.instance.logger?.info(2, message = "BaseAudioOutputDeviceMonitor.onAudioOutputDeviceDetached | on audio output device detached ${device.name}...")
        observerCollection.forEach {
            AudioCallSession.instance.logger?.info(2, message = "BaseAudioOutputDeviceMonitor.onAudioOutputDeviceDetached | on audio output device detached ${device.name} notifying observer $it...")
            it.onAudioOutputDeviceDetached(device)
        }
    }

    /**
     * Removes an observer from the monitor
     *
     * @param observer the [AudioOutputDeviceMonitorObserver] to remove
     */
    override fun removeObserver(observer: AudioOutputDeviceMonitorObserver<T>) {
        observerCollection.remove(observer)
        AudioCallSession.instance.logger?.info(2, message = "BaseAudioOutputDeviceMonitor.removeObserver | removing monitor observer $observer...")
    }

    /**
     * Start the monitor
     */
    override fun start() {
        // start() and stop() only change state. Subclasses that override them must call super, or
        // the event gates here will keep seeing the old state.
        state = AudioOutputDeviceMonitorState.RUNNING
    }

    /**
     * Stop the monitor
     */
    override fun stop() {
        state = AudioOutputDeviceMonitorState.STOPPED
    }
}
