package com.privator.communication_center.channel

import com.privator.communication_center.call.CustomEvent

/**
 * Channel interface
 */
interface Channel<F : ChannelObserver, T : ChannelObservable<F>> {
    /**
     * The channel status
     */
    var status: ChannelStatus

    /**
     * Subscribe the channel to receive events
     *
     * @param eventNames names to subscribe on
     */
    fun subscribeEvents(eventNames: List<String>)

    /**
     * Register an observer on the socket
     *
     * @param observer the observer to register
     */
    fun addObserver(observer: F)
    /**
     * Unregisters an observer added with addObserver.
     */
    fun removeObserver(observer: F)
    /**
     * The collection of type T that holds the registered observers of type F.
     */
    var observerCollection: T

    /**
     * Connect the socket
     */
    fun connect()

    /**
     * Reconnect the socket
     */
    fun reconnect()

    /**
     * Disconnect the client
     */
    fun disconnect()

    /**
     * Send a custom event
     *
     * @param customEvent the custom event to sent
     */
    fun sendCustomEvent(customEvent: CustomEvent)
}
