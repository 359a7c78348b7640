package com.privator.android_common.proximity_listener

import androidx.appcompat.app.AppCompatActivity

/**
 * ProximitySensor to know if the handset is near the user's cheek.
 */
interface ProximitySensor {

    /**
     * If the device is near to user's cheek or not
     * @return [Boolean]
     */
    val isNear: Boolean

    /**
     * Debounce time, in milliseconds, applied to the events triggered by the Proximity Sensor.
     * @return Long
     */
    val debounceMillis: Long

    /**
     * Use this method to destroy the Proximity sensor listener and release all the resources
     */
    fun destroy()

    /**
     * Proximity sensor companion object, used to provide raw sensor instance
     */
    companion object Instance {

        /**
         * Bind current activity to sensor event changes
         * @param context AppCompatActivity
         * @param listener ProximitySensorListener
         * @param debounceMillis Long
         * @return ProximitySensor
         */
        @JvmOverloads
        fun bind(context: AppCompatActivity, listener: ProximitySensorListener, debounceMillis: Long = 500): ProximitySensor = ProximityReceiver(context, listener, debounceMillis)

        /**
         * Bind current activity to sensor event changes, using the activity itself as listener
         * @param context AppCompatActivity implementing ProximitySensorListener
         * @param debounceMillis Long
         * @return ProximitySensor
         */
        @JvmOverloads
        fun <T> bind(context: T, debounceMillis: Long = 500): ProximitySensor where T : AppCompatActivity, T : ProximitySensorListener = bind(context, context, debounceMillis)
    }
}
