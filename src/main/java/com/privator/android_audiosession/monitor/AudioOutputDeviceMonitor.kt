package com.privator.android_audiosession.monitor

import com.privator.android_audiosession.model.AudioOutputDevice

/**
 * Finds the audio outputs of one kind and tells its observers when one is attached or detached, while it
 * runs.
 */
interface AudioOutputDeviceMonitor<T : AudioOutputDevice> {
    var state: AudioOutputDeviceMonitorState
    fun addObserver(observer: AudioOutputDeviceMonitorObserver<T>)
    fun removeObserver(observer: AudioOutputDeviceMonitorObserver<T>)
    fun start()
    fun stop()
}
