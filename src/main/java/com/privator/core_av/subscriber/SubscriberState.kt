package com.privator.core_av.subscriber

/**
 * The subscriber state
 */
enum class SubscriberState {
    /**
     * Is not connected
     */
    UN_SUBSCRIBED,

    /**
     * Is subscribing
     */
    SUBSCRIBING,

    /**
     * Is subscribed
     */
    SUBSCRIBED,

    /**
     * Is un-subscribing
     */
    UN_SUBSRIBING,

    /**
     * Is disposed
     */
    DISPOSED,

    /**
     * Has an error
     */
    FAILED
}
