package com.privator.communication_center.channel

import com.privator.communication_center.call.CustomEvent

/**
 * Channel interface
 */
interface Channel2<F : ChannelObserver, T : ChannelObservable<F>> {
    /**
     * Set the channel status
     *
     * @param status [ChannelStatus]
     */
    fun setStatus(status: ChannelStatus)

    /**
     * Get the channel status
     *
     * @return [ChannelStatus]
     */
    fun getStatus(): ChannelStatus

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
     * Returns the collection of type T that holds the registered observers of type F.
     */
    fun getObserverCollection(): T
    /**
     * Replaces that collection, which must hold observers of type F.
     */
    fun setObserverCollection(observerCollection: T)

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
