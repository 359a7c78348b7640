package com.privator.core_av.room

import com.privator.core_av.Stream
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.subscriber.Subscriber

/**
 * Callbacks arrive on the main thread through RoomObservable. Local callbacks receive this
 * client's Publisher or Subscriber objects. Remote ones receive only the Stream.
 * onRoomStateChanged reports every RoomState change, alongside the specific enter, exit,
 * reconnecting and error callbacks.
 */
interface RoomObserver {

    /**
     * On room connected
     */
    fun onRoomEnter()

    /**
     * On room error
     * @param reason the reason
     */
    fun onRoomError(reason: String)

    /**
     * On room reconnecting
     */
    fun onRoomReconnecting()

    /**
     * On room exit
     */
    fun onRoomExit()

    /**
     * On room state change
     * @param state the new state
     */
    fun onRoomStateChanged(state: RoomState)

    /**
     * On a local publisher joined
     *
     * @param publisher the joined publisher stream
     */
    fun onLocalPublisherJoined(publisher: Publisher)

    /**
     * On local publisher stream updated
     *
     * @param publisher the updated publisher stream
     */
    fun onLocalPublisherUpdateStream(publisher: Publisher)

    /**
     * On publisher leave
     *
     * @param publisher the removed publisher
     */
    fun onLocalPublisherRemoved(publisher: Publisher)

    /**
     * On a remote publisher joined
     *
     * @param stream the joined publisher stream
     */
    fun onRemotePublisherJoined(stream: Stream)

    /**
     * On remote publisher stream updated
     *
     * @param stream the updated publisher stream
     */
    fun onRemotePublisherUpdateStream(stream: Stream)

    /**
     * On room actor updated
     *
     * @param roomActor the updated room actor stream
     */
    fun onRoomActorUpdateStream(roomActor: RoomActor)


    /**
     * On remote publisher leave
     *
     * @param stream the stream of the publisher that left
     */
    fun onRemotePublisherLeft(stream: Stream)

    /**
     * On a local subscriber joined
     *
     * @param subscriber the joined subscriber stream
     */
    fun onLocalSubscriberJoined(subscriber: Subscriber)

    /**
     * On local subscriber stream updated
     * @param subscriber the updated subscriber
     */
    fun onLocalSubscriberUpdateStream(subscriber: Subscriber)

    /**
     * On subscriber leave
     *
     * @param subscriber the removed subscriber
     */
    fun onLocalSubscriberRemoved(subscriber: Subscriber)
}
