package com.privator.core_av.subscriber

/**
 *  Subscriber stream operations methods, available only if the [Subscriber] has been connected.
 */
interface SubscriberOperations {

    /**
     * Subscribe to a not yet subscribed [stream].
     *
     */
    fun subscribe(): Subscriber

    /**
     * Unsubscribe from a [Subscriber]. After unsubscribing the [Subscriber] will not be disposed and can be subscribed again.
     *
     */
    fun unsubscribe()

    /**
     * Unsubscribe and dispose the [Subscriber]. After disposing you should release the [SubscriberView]
     *
     */
    fun dispose()
}
