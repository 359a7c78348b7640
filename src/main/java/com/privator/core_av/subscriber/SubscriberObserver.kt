package com.privator.core_av.subscriber

/**
 *  Subscriber observer, used to observe [Subscriber] events.
 */
interface SubscriberObserver {

    /**
     * The Subscriber has been successfully subscribed for a stream.
     *
     * @param subscriber the [Subscriber]
     */
    fun onLocalSubscriberAdded(subscriber: Subscriber)

    /**
     * Subscriber audio is muted.
     *
     * @param subscriber the [Subscriber]
     * @param muted true if the audio is muted
     */
    fun onLocalSubscriberAudioMuted(subscriber: Subscriber, muted: Boolean)

    /**
     * Subscriber connection state changed.
     *
     * @param subscriber the [Subscriber]
     * @param connected true if the connection is active
     */
    fun onLocalSubscriberConnected(subscriber: Subscriber, connected: Boolean)

    /**
     * The subscriber has stopped due to an error reason.
     *
     * @param subscriber the [Subscriber]
     * @param reason error message
     */
    fun onLocalSubscriberError(subscriber: Subscriber, reason: String)

    /**
     * Subscriber started screen sharing
     *
     * @param subscriber the [Subscriber]
     * @param started true if client started screen sharing
     */
    fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, started: Boolean)

    /**
     * Subscriber state changed.
     *
     * @param subscriber the [Subscriber]
     * @param state the [SubscriberState]
     */
    fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState)

    /**
     * Subscriber video is muted.
     *
     * @param subscriber the [Subscriber]
     * @param muted true if video is muted
     */
    fun onLocalSubscriberVideoMuted(subscriber: Subscriber, muted: Boolean)
}
