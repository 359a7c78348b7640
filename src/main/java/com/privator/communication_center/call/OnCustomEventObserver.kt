package com.privator.communication_center.call

/**
 * [OnCustomEventObserver]
 */
interface OnCustomEventObserver {

    /**
     * The event names to subscribe to
     */
    val eventNames: List<String>

    /**
     * Triggered on event received
     * @param event [CustomEvent]
     */
    fun onEventReceived(event: CustomEvent)
}
