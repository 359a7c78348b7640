/*
 * Converts a Bluetooth audio route into an audio-session output device, also using its identifier
 * as the address; connection status maps by enum name, so valueOf throws if no constant matches.
 */
package com.privator.android_sdk.utils

import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.sdk_design.call.bottom_sheet.items.AudioRoute

fun AudioRoute.BLUETOOTH.toAudioOutputDevice(): AudioOutputDevice.BLUETOOTH {
    return AudioOutputDevice.BLUETOOTH(this.identifier).apply {
        address = this@toAudioOutputDevice.identifier
        batteryLevel = this@toAudioOutputDevice.batteryLevel
        bluetoothConnectionStatus = AudioOutputDevice.BLUETOOTH.BluetoothConnectionStatus.valueOf(this@toAudioOutputDevice.bluetoothConnectionStatus.name)
    }
}
