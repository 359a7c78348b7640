package com.privator.core_av.room

import app.room.RoomImpl
import com.privator.core_av.BaseUser
import com.privator.core_av.Stream
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.subscriber.Subscriber

/**
 * Rooms are entities that represents the context where Publishers and Subscribers are created. Each room will connect to the provided [RoomToken].
 *
 * Rooms have a Registry that is used to get an instance of the a room given a [RoomToken].
 * All the Room instances created with [Registry] are stored and available through [Registry.get].
 * This ensures that the same [RoomToken] actually return the same [Room] instance.
 */
@Suppress("unused")
interface Room {

    /** Returns the [RoomInfo] of the [Room] */
    val roomInfo: RoomInfo?

    /** Returns the [RoomState] of the room. */
    val roomState: RoomState

    /** Returns the [RoomActor] list */
    val allActors: List<RoomActor>

    /** Returns the [Stream] list */
    val streams: List<Stream>

    /** Returns the per instance available [Publisher] list for this [Room] */
    val publishers: List<Publisher>

    /** Returns the per instance available [Subscriber] list for this [Room] */
    val subscribers: List<Subscriber>

    /** Adds a room observer to the room. */
    fun addRoomObserver(observer: RoomObserver): Room

    /** Removes a room observes from the room. */
    fun removeRoomObserver(observer: RoomObserver): Room


    /** Returns the publisher associated with the passed [stream] **/
    fun getPublisher(stream: Stream): Publisher?

    /**
     * Creates a publisher for the [BaseUser] attached to the room token provided during [Room] creation.
     */
    fun create(user: BaseUser): Publisher

    /**
     * Adds the [publisher] to the [Room] and starts publishing.
     */
    fun publish(publisher: Publisher)

    /**
     * Removes the [publisher] from the [Room].
     */
    fun unpublish(publisher: Publisher)

    /**
     * Returns the subscriber associated with the passed [stream] if any.
     */
    fun getSubscriber(stream: Stream): Subscriber?

    /**
     * Creates a subscriber for the [stream].
     */
    fun create(stream: Stream): Subscriber

    /**
     * Adds the [subscriber] to the [Room] and starts subscribing the associated [Stream].
     */
    fun subscribe(subscriber: Subscriber)

    /**
     * Removes the [subscriber] from the [Room] unsubscribing the associated [Stream].
     */
    fun unsubscribe(subscriber: Subscriber)

    /**
     *  Mute all publishers audio
     */
    fun muteAllPublishersAudio(mute: Boolean = true)

    /**
     *  Disable camera for all publishers
     */
    fun muteAllPublishersVideo(mute: Boolean = true)

    /**
     *  Disable all subscriber audio
     */
    fun muteAllSubscribersAudio(mute: Boolean = true)

    /**
     *  Disable all subscribers video
     */
    fun muteAllSubscribersVideo(mute: Boolean = true)

    /**
     * Enable/disable microphone and voice call on every joined participant
     * @param microphone
     * @param speaker
     */
    fun muteAudioAllActors(microphone: Boolean? = true, speaker: Boolean? = true)

    /** Joins a stream room associated with this room token. */
    fun join()

    /** Leaves a stream room associated with this room token. */
    fun leave()

    /**
     * Keeps one RoomImpl per RoomToken, so repeated get calls with an equal token share one room,
     * its observers and its publishers.
     */
    companion object Registry {
        // Access is not synchronized, so this list relies on callers not racing get and
        // destroyAll.
        private val mRooms: MutableList<RoomImpl> = ArrayList()

        /** Destroy all the rooms. */
        fun destroyAll() {
            // Each room leaves before the registry forgets it, so no dropped room stays joined.
            mRooms.forEach { it.leave() }
            // After clearing, get with a previously used token builds a new RoomImpl.
            mRooms.clear()
        }

        /**
         * Gets an instance of room for the given token.
         *
         * @param token the token associated to the room.
         * @return the room instance
         */
        fun get(token: RoomToken): Room {
            // Linear scan matching tokens by equals; at most one room per token is ever added.
            var room = mRooms.firstOrNull { it.token == token }
            if (room == null) {
                // Only created here, so every RoomImpl the registry hands out is tracked.
                room = RoomImpl(token)
                mRooms.add(room)
            }
            return room
        }

        /** Returns a list of all created rooms */
        val rooms: List<Room>
            get() = mRooms
    }
}
