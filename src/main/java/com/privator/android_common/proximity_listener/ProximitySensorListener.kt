package com.privator.android_common.proximity_listener

/**
 * ProximitySensorListener
 */
interface ProximitySensorListener {

    /**
     * On the event triggered by the Proximity sensor
     * @param isNear Boolean
     */
    fun onProximitySensorChanged(isNear: Boolean)
}
