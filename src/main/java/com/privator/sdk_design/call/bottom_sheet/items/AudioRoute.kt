/*
 * Models the audio outputs a call can play on as a sealed set of bottom sheet items: four fixed
 * routes as single objects, and Bluetooth devices as data instances. Each route carries a view id
 * and a title string resource. The call screen reads the title and subtitle to label buttons and
 * list rows, and compares routes with == to mark the selected one or the muted state.
 */
package com.privator.sdk_design.call.bottom_sheet.items

import android.content.Context
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import com.privator.sdk_design.R

/**
 * An audio output a call can play on, as the call screen lists it.
 */
sealed class AudioRoute(@IdRes val viewId: Int, @StringRes private val titleRes: Int) : BottomSheetItem() {

    /**
     * A fixed string for the four object routes; BLUETOOTH takes it from its constructor.
     */
    abstract val identifier: String

    open fun title(context: Context): String = context.getString(titleRes)

    open fun subtitle(context: Context): String? = null

    object EARPIECE : AudioRoute(R.id.privator_id_earpiece, R.string.privator_audio_route_earpiece) {
        override val identifier = "earpiece"
    }

    object LOUDSPEAKER : AudioRoute(R.id.privator_id_loudspeaker, R.string.privator_audio_route_loudspeaker) {
        override val identifier = "loudspeaker"
    }

    object WIRED_HEADSET : AudioRoute(R.id.privator_id_wiredheadset, R.string.privator_audio_route_wired_headset) {
        override val identifier = "wired_headset"
    }

    object MUTED : AudioRoute(R.id.privator_id_muted, R.string.privator_audio_route_muted) {
        override val identifier = "muted"
    }

    /**
     * A Bluetooth device, known by its address ([identifier]).
     */
    data class BLUETOOTH(
        override val identifier: String,
        val name: String? = null,
        val batteryLevel: Int? = null,
        val bluetoothConnectionStatus: BluetoothConnectionStatus = BluetoothConnectionStatus.AVAILABLE
    ) : AudioRoute(R.id.privator_id_bluetooth, R.string.privator_audio_route_bluetooth) {

        /** The constants of the audio session's device status, by name. */
        enum class BluetoothConnectionStatus {
            AVAILABLE, CONNECTING, CONNECTED, ACTIVATING, ACTIVE, CONNECTING_AUDIO, PLAYING_AUDIO, DEACTIVATING, DISCONNECTED, FAILED
        }

        /**
         * Falls back to the generic Bluetooth title when the device has no name.
         */
        override fun title(context: Context) = name ?: super.title(context)

        /**
         * Null when the battery level is unknown, which hides the subtitle row in the route list.
         */
        override fun subtitle(context: Context) = batteryLevel?.let { context.getString(R.string.privator_audio_route_battery, it) }
    }
}
