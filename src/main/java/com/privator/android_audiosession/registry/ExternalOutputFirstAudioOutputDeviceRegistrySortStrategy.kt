/*
 * Orders output devices so Bluetooth comes first, then wired headset, loudspeaker, earpiece and
 * any other type, breaking ties by name.
 */
package com.privator.android_audiosession.registry

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.session.AudioCallSession

/**
 * A strategy to sort the output audio devices and giving the priority to external devices
 */
class ExternalOutputFirstAudioOutputDeviceRegistrySortStrategy :
    AudioOutputDeviceRegistrySortStrategy {

    private fun getPriority(audioOutputDevice: AudioOutputDevice) = when (audioOutputDevice) {
        is AudioOutputDevice.BLUETOOTH -> 4
        is AudioOutputDevice.WIRED_HEADSET -> 3
        is AudioOutputDevice.LOUDSPEAKER -> 2
        is AudioOutputDevice.EARPIECE -> 1
        else -> 0
    }

    override fun sort(items: MutableList<AudioOutputDevice>) {
        AudioCallSession.instance.logger?.debug(
            2,
            message = "ExternalOutputFirstAudioOutputDeviceRegistrySortStrategy.sort | sorting items $items..."
        )
        // Sorts in place. For example, [EARPIECE, BLUETOOTH "b", BLUETOOTH "a"] becomes [BLUETOOTH
        // "a", BLUETOOTH "b", EARPIECE].
        items.sortWith(compareByDescending<AudioOutputDevice> { getPriority(it) }.thenBy { it.name })
    }
}
