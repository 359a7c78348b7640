/*
 * Callbacks a monitor makes as outputs of its kind appear or disappear.
 */
package com.privator.android_audiosession.monitor

/**
 * Observer of an [AudioOutputDeviceMonitor]
 */
interface AudioOutputDeviceMonitorObserver<T> {
    fun onAudioOutputDeviceAttached(device: T)
    fun onAudioOutputDeviceDetached(device: T)
}
