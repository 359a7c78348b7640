/*
 * Observer that mirrors one monitor into a registry: between bind and unbind, attached devices are
 * added and detached ones are removed.
 */
package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitor
import com.privator.android_audiosession.monitor.AudioOutputDeviceMonitorObserver

open class AudioOutputDeviceMonitorRegistryUpdater<T : AudioOutputDevice>(
    protected val audioOutputDeviceMonitor: AudioOutputDeviceMonitor<T>,
    protected val audioOutputDeviceRegistry: AudioOutputDeviceRegistry
) : AudioOutputDeviceMonitorObserver<T> {

    /**
     * With the wired-headset monitor, binding while a headset is flagged available adds it to the
     * registry at once through the replay in addObserver.
     */
    fun bind() {
        audioOutputDeviceMonitor.addObserver(this)
    }

    fun unbind() {
        audioOutputDeviceMonitor.removeObserver(this)
    }

    override fun onAudioOutputDeviceAttached(device: T) {
        audioOutputDeviceRegistry.add(device)
    }

    override fun onAudioOutputDeviceDetached(device: T) {
        audioOutputDeviceRegistry.remove(device)
    }
}
