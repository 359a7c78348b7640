package com.privator.communication_center.call

/**
 * [OnCustomEventObserver]
 */
interface OnCustomEventObserver {

    /**
     * The event names to subscribe to
     */
    fun getEventNames(): List<String>

    /**
     * Triggered on event received
     * @param event [CustomEvent]
     */
    fun onEventReceived(event: CustomEvent)
}
