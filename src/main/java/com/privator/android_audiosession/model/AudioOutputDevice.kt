package com.privator.android_audiosession.model

/**
 * An audio output of the device. Two outputs are the same when they are of one kind and have one
 * identifier: a Bluetooth device is matched by its identifier whatever its name, battery or status.
 */
sealed class AudioOutputDevice(val identifier: String, open val name: String?) {

    class NONE : AudioOutputDevice("NONE", "NONE")
    class EARPIECE : AudioOutputDevice("EARPIECE", "EARPIECE")
    class LOUDSPEAKER : AudioOutputDevice("LOUDSPEAKER", "LOUDSPEAKER")
    class WIRED_HEADSET : AudioOutputDevice("WIRED_HEADSET", "WIRED_HEADSET")

    /**
     * A Bluetooth headset, identified by its address.
     */
    class BLUETOOTH(identifier: String) : AudioOutputDevice(identifier, null) {
        var address: String? = null
        override var name: String? = null
        var batteryLevel: Int? = null
        var bluetoothConnectionStatus: BluetoothConnectionStatus = BluetoothConnectionStatus.DISCONNECTED

        /**
         * True when [other] tells something new of this device.
         */
        fun hasChanged(other: BLUETOOTH): Boolean = address != other.address || name != other.name ||
                batteryLevel != other.batteryLevel || bluetoothConnectionStatus != other.bluetoothConnectionStatus

        enum class BluetoothConnectionStatus {
            AVAILABLE, CONNECTING, CONNECTED, ACTIVATING, ACTIVE, CONNECTING_AUDIO, PLAYING_AUDIO, DEACTIVATING, DISCONNECTED, FAILED;

            /**
             * True from the moment the headset is connected until its audio starts to stop.
             */
            fun isConnectedOrPlaying(): Boolean = this in CONNECTED..PLAYING_AUDIO
        }

        override fun toString() = "BLUETOOTH($identifier, $name, $bluetoothConnectionStatus, battery $batteryLevel)"
    }

    override fun equals(other: Any?) = other is AudioOutputDevice && other.javaClass == javaClass && other.identifier == identifier

    override fun hashCode() = identifier.hashCode()

    override fun toString(): String = identifier
}

fun AudioOutputDevice.isBluetooth() = this is AudioOutputDevice.BLUETOOTH

fun AudioOutputDevice.isWiredHeadset() = this is AudioOutputDevice.WIRED_HEADSET
