/*
 * Keeps the client-side model of one room: the streams the server announced, the local publishers
 * and subscribers that were added, and the room state, and it passes their changes on to
 * registered RoomObservers. Calls arrive from two sides. The app drives join, publish, subscribe,
 * mute and leave, while the inner RoomChannelListener, registered on licodeChannel during join,
 * receives connection and stream events and updates the maps and the state. The room registers
 * itself as observer of every publisher and subscriber it adds, so their mute, state and error
 * callbacks come back here and are forwarded to the observable. join must come first, because
 * publishing dereferences roomInfo, which is set only once the channel reports the room connected.
 * Teardown through leave or a channel failure goes through disposeRoom, which stops each stream's
 * owner, disconnects the channel and ends in a final state plus a callback.
 */
package app.room

import app.networking.callbacks.ObserverDispatcher
import app.networking.callbacks.RoomStreamController
import app.publisher.PublisherImpl
import app.publisher.MediaStatePublisher
import app.subscriber.MuteAwareSubscriber
import app.subscriber.StreamSubscriber
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.BaseUser
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.RoomProperties
import com.privator.core_av.networking.internal.models.StreamConfig
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomActor
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomObservable
import com.privator.core_av.room.RoomObserver
import com.privator.core_av.room.RoomState
import com.privator.core_av.room.RoomToken
import com.privator.core_av.room.exceptions.RoomException
import com.privator.core_av.room.exceptions.RoomTokenException
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberObserver
import com.privator.core_av.subscriber.SubscriberState
import com.privator.core_av.utils.logging.InternalStatsLogger
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * Implements Room and is also SubscriberObserver and PublisherObserver, which is how it hears back
 * from the actors it adds.
 */
internal class RoomImpl(internal val token: RoomToken) : Room, SubscriberObserver, PublisherObserver {

    /**
     * Starts as DISCONNECTED, the only state join accepts. Each change made inside this class is
     * followed by observable.onRoomStateChanged.
     */
    override var roomState: RoomState = RoomState.DISCONNECTED
        private set

    /**
     * Null until onRoomConnected builds it from the server's RoomProperties. addPublisher unwraps
     * it with !!, while create(stream) passes it on as it is, possibly null.
     */
    override var roomInfo: RoomInfo? = null
        private set

    /**
     * Keyed by streamId and holding every stream the server announced, the echo of a local
     * publisher's stream included. The LinkedHashMap keeps announcement order, which the streams
     * list and the disposal loop follow.
     */
    private val streamsMap: LinkedHashMap<String, Stream> = LinkedHashMap()

    /**
     * Keyed by the publisher's id rather than its stream id, so every lookup by stream scans the
     * values.
     */
    private val publishersMap: LinkedHashMap<String, MediaStatePublisher> = LinkedHashMap()

    /**
     * Keyed by the subscriber's id; lookups by stream scan the values, as for publishers.
     */
    private val subscribersMap: LinkedHashMap<String, MuteAwareSubscriber> = LinkedHashMap()

    @Transient
    private val observable: RoomObservable = RoomObservable()

    @Transient
    private val licodeChannel: RoomStreamController = RoomStreamController(token)

    /**
     * Read from the singleton when the room is constructed; the !! and the cast throw if the
     * instance is missing or of another type.
     */
    @Transient
    private val coreAV: PrivatorCoreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV

    /**
     * Receives the channel events; join registers it on licodeChannel.
     */
    @Transient
    private val channelListener: ObserverDispatcher = RoomChannelListener()

    /**
     * These four flags hold the last value given to the matching muteAll call. The onLocal...Added
     * callbacks reapply them, so an actor added after a mute also ends up muted.
     */
    private var publisherAudioMuted = false

    private var publisherVideoMuted = false

    private var subscriberAudioMuted = false

    private var subscriberVideoMuted = false

    /**
     * Returns all actors in the room
     *
     * @return [List] of [RoomActor]
     */
    override val allActors: List<RoomActor>
        get() {
            // Publishers come first, then subscribers, each in insertion order. The result is a
            // copy wrapped read-only, so later map changes don't show in it.
            val roomActors = ArrayList<RoomActor>()
            roomActors.addAll(publishersMap.values.toList())
            roomActors.addAll(subscribersMap.values.toList())
            return Collections.unmodifiableList(roomActors)
        }

    /**
     * @return [List] of [Publisher]
     */
    override val publishers: List<Publisher> get() = Collections.unmodifiableList(publishersMap.values.toList())

    /**
     * @return [List] of [Stream]
     */
    override val streams: List<Stream> get() = Collections.unmodifiableList(streamsMap.values.toList())

    /**
     * @return [List] of [Subscriber]
     */
    override val subscribers: List<Subscriber> get() = Collections.unmodifiableList(subscribersMap.values.toList())

    /**
     * The property's own setter is private, so other internal code sets it here; observers are not
     * notified.
     */
    internal fun setRoomInfo(roomInfo: RoomInfo?): Unit {
        this.roomInfo = roomInfo
    }

    /**
     * Does not notify observers itself; each caller in this class follows it with
     * onRoomStateChanged.
     */
    internal fun setRoomState(roomState: RoomState): Unit {
        this.roomState = roomState
    }

    /**
     * Add a [Publisher] to the room
     */
    private fun addPublisher(publisher: Publisher): Unit {
        coreAV.logger?.info(8, message = "user requested to publish")

        // A publisher already in the map for the same stream blocks this one unless it is back in
        // UN_PUBLISHED state.
        val other = publishersMap.values.firstOrNull { it.stream.streamId == publisher.stream.streamId }
        if (other != null && other.state != PublisherState.UN_PUBLISHED)
            throw RoomException("You need to unPublish the previous publisher set, there can only be one at a time!")

        // The smart cast that follows this check lets the map, typed to MediaStatePublisher,
        // accept the publisher.
        if (publisher !is MediaStatePublisher) throw RoomException("The publisher does not extend MediaStatePublisher interface!")

        // The publisher is stored and observed before publish, so any callback it raises during
        // publish already reaches this room. id!! throws for a publisher without an id, and
        // roomInfo!! throws when the room has not connected yet.
        publishersMap[publisher.id!!] = publisher
        publisher.addPublisherObserver(this)
        publisher.publish(roomInfo!!)
        coreAV.logger?.debug(8, message = "publisher added " + publisher.toString())
    }

    /**
     * Add a [Subscriber] to the room
     */
    private fun addSubscriber(subscriber: Subscriber): Unit {
        // A subscriber object is single use: only one still in UN_SUBSCRIBED state can be added.
        if (subscriber.state != SubscriberState.UN_SUBSCRIBED) throw RoomException("This subscriber was already used!")

        val streamId = subscriber.stream.streamId
        if (streamId.isBlank()) throw RoomException("Error while trying to add a new subscriber.\nThe streamId was blank!")

        // A second subscriber on the same stream is refused unless the earlier one is back in
        // UN_SUBSCRIBED state.
        val other = subscribersMap.values.firstOrNull { it.stream.streamId == streamId }
        if (other != null && other.state != SubscriberState.UN_SUBSCRIBED) throw RoomException("Error while trying to add a new subscriber.\nThis stream already has a subscriber!")

        // A stream owned by a local publisher cannot be subscribed to by the same room.
        if (publishersMap.values.any { it.stream.streamId == streamId }) throw RoomException("Error while trying subscribe.\nYou can not subscribe to your own stream!")
        if (subscriber !is MuteAwareSubscriber) throw RoomException("The subscriber does not extend MuteAwareSubscriber interface!")
        // A stream already gone from streamsMap is reported as a room error instead of being
        // thrown, and nothing is stored.
        if (!streamsMap.containsKey(streamId)) {
            observable.onRoomError("Tried to subscribe to a stream that does not exist anymore!")
            return
        }

        coreAV.logger?.info(4, message = "User requested to subscribe")
        // Stored before subscribe. The return value of addSubscribeObserver is cast back so that
        // subscribe() can be chained on it.
        subscribersMap[subscriber.id!!] = subscriber
        (subscriber.addSubscribeObserver(this) as MuteAwareSubscriber).subscribe()
        coreAV.logger?.debug(4, message = "Added subscriber " + subscriber.toString())
    }

    /**
     * Called when received a local [Publisher]
     *
     * @param publisher [Publisher] the added publisher
     */
    override fun onLocalPublisherAdded(publisher: Publisher): Unit {
        // Applies the stored mute to all publishers, not only the new one, and only when a flag is
        // set; this path never unmutes.
        if (publisherAudioMuted) muteAllPublishersAudio(true)
        if (publisherVideoMuted) muteAllPublishersVideo(true)
    }

    /**
     * Left empty. A publisher's join is reported from onStreamReceived, when the server announces
     * the publisher's own stream.
     */
    override fun onLocalPublisherConnected(publisher: Publisher, autoSubscribe: Boolean): Unit {}

    /**
     * Called when local [Publisher] got updated
     *
     * @param publisher [Publisher] subject of change
     * @param videoMuted [Boolean] value
     */
    override fun onLocalPublisherVideoMuted(publisher: Publisher, videoMuted: Boolean): Unit {
        // Each mute change is reported twice, once as a local publisher update and once as a
        // generic actor update, so observers of either kind see it.
        observable.onLocalPublisherUpdateStream(publisher)
        observable.onRoomActorUpdateStream(publisher)
    }

    /**
     * Called when local [Publisher] got updated
     *
     * @param publisher [Publisher] subject of change
     * @param audioMuted [Boolean] value
     */
    override fun onLocalPublisherAudioMuted(publisher: Publisher, audioMuted: Boolean): Unit {
        observable.onLocalPublisherUpdateStream(publisher)
        observable.onRoomActorUpdateStream(publisher)
    }

    /**
     * Called when local [Publisher] got updated
     *
     * @param publisher [Publisher] subject of change
     * @param state [PublisherState] value
     */
    override fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState): Unit {}

    /**
     * Called when local [Publisher] got an error
     *
     * @param publisher [Publisher] subject of error
     * @param reason [String] value
     */
    override fun onLocalPublisherError(publisher: Publisher, reason: String): Unit {}

    /**
     * Called when received a local [Subscriber]
     *
     * @param subscriber the added subscriber
     */
    override fun onLocalSubscriberAdded(subscriber: Subscriber): Unit {
        // Reapplies the stored subscriber mutes to every subscriber, and only when a flag is set.
        if (subscriberAudioMuted) muteAllSubscribersAudio(true)
        if (subscriberVideoMuted) muteAllSubscribersVideo(true)
    }

    /**
     * Left empty. A subscriber's join is reported from onLocalSubscriberStateChanged once it
     * reaches SUBSCRIBED.
     */
    override fun onLocalSubscriberConnected(subscriber: Subscriber, autoSubscribe: Boolean): Unit {}

    /**
     * Called when [Subscriber] got updated
     *
     * @param subscriber [Subscriber] subject of change
     * @param videoMuted value
     */
    override fun onLocalSubscriberVideoMuted(subscriber: Subscriber, videoMuted: Boolean): Unit {
        observable.onLocalSubscriberUpdateStream(subscriber)
        observable.onRoomActorUpdateStream(subscriber)
    }

    /**
     * Called when [Subscriber] got updated
     *
     * @param subscriber [Subscriber] subject of change
     * @param audioMuted value
     */
    override fun onLocalSubscriberAudioMuted(subscriber: Subscriber, audioMuted: Boolean): Unit {
        observable.onLocalSubscriberUpdateStream(subscriber)
        observable.onRoomActorUpdateStream(subscriber)
    }

    /**
     * Called when [Subscriber] got an error
     *
     * @param subscriber [Subscriber] subject of error
     * @param reason [String] value
     */
    override fun onLocalSubscriberError(subscriber: Subscriber, reason: String): Unit {
        // Removing the entry frees its stream for a new subscriber, because addSubscriber looks in
        // this map for an existing one.
        subscribersMap.remove(subscriber.id!!)
    }

    /**
     * Called when local [Subscriber] got updated
     *
     * @param subscriber [Subscriber] subject of change
     * @param screenShared [Boolean] value
     */
    override fun onLocalSubscriberStartedScreenSharing(subscriber: Subscriber, screenShared: Boolean): Unit {
        // Screen sharing changes go out through the same two events as mute changes.
        observable.onLocalSubscriberUpdateStream(subscriber)
        observable.onRoomActorUpdateStream(subscriber)
    }

    /**
     * Called when local [Subscriber] got updated
     *
     * @param subscriber [Subscriber] subject of change
     * @param state [SubscriberState] value
     */
    override fun onLocalSubscriberStateChanged(subscriber: Subscriber, state: SubscriberState): Unit {
        // Only the move to SUBSCRIBED is forwarded, as onLocalSubscriberJoined; other states are
        // ignored.
        if (state == SubscriberState.SUBSCRIBED) observable.onLocalSubscriberJoined(subscriber)
    }

    /**
     * Add a [RoomObserver]
     *
     * @param observer [RoomObserver]
     */
    override fun addRoomObserver(observer: RoomObserver): Room {
        // Returns this so calls can be chained.
        observable.addObserver(observer)
        return this
    }

    /**
     * Remove a [RoomObserver]
     *
     * @param observer [RoomObserver]
     */
    override fun removeRoomObserver(observer: RoomObserver): Room {
        observable.removeObserver(observer)
        return this
    }

    /**
     * Creates a [Publisher] object
     *
     * @param user the owner of this publisher
     * @return [Publisher] object created
     */
    override fun create(user: BaseUser): Publisher = PublisherImpl(user, licodeChannel)

    /**
     * Creates a [Subscriber] object
     *
     * @param stream the stream object to listen to
     * @return [Subscriber] object created
     */
    override fun create(stream: Stream): Subscriber = StreamSubscriber(stream, roomInfo, licodeChannel)

    /**
     * Get [Publisher] associated to [Stream]
     *
     * @param stream [Stream]
     */
    override fun getPublisher(stream: Stream): Publisher? = publishersMap.values.firstOrNull { it.stream.streamId == stream.streamId }

    /**
     * Get [Subscriber] associated to [Stream]
     *
     * @param stream [Stream]
     */
    override fun getSubscriber(stream: Stream): Subscriber? = subscribersMap.values.firstOrNull { it.stream.streamId == stream.streamId }

    /**
     * Join the room and start a networking connection
     */
    override fun join(): Unit {
        coreAV.logger?.info(8, message = "requested to join room")
        coreAV.logger?.debug(8, message = "joining room " + this)

        // A repeated join is refused by state. Nothing in this class sets DISCONNECTED again, so a
        // room object can be joined only once.
        if (roomState != RoomState.DISCONNECTED) throw RoomTokenException("You have already joined this room!")

        coreAV.logger?.info(8, message = "connecting...")
        // The state moves to CONNECTING before the channel starts, because onRoomConnected accepts
        // only CONNECTING or RECONNECTING.
        setRoomState(RoomState.CONNECTING)
        observable.onRoomStateChanged(roomState)

        // The listener is registered before connect, so it is already in place for the first
        // events connect produces.
        licodeChannel.registerObserver(channelListener)
        licodeChannel.connect()
    }

    /**
     * Leave (unpublish, unsubscribe and clear subscribers if needed) the room and disconnect
     * from networking connection
     */
    override fun leave(): Unit {
        // FAILED and DISPOSED end the room's life, and DISPOSING means a leave is under way. Any
        // other state, DISCONNECTED before join included, goes on to teardown.
        if (roomState == RoomState.FAILED || roomState == RoomState.DISPOSED) {
            coreAV.logger?.warn(8, message = "already left")
            return
        }

        if (roomState == RoomState.DISPOSING) {
            coreAV.logger?.warn(8, message = "already leaving")
            return
        }

        coreAV.logger?.info(8, message = "requested to leave")
        coreAV.logger?.debug(8, message = "leaving room " + this)

        // DISPOSING is announced first and disposeRoom then moves to DISPOSED, so observers see
        // both states before onRoomExit.
        setRoomState(RoomState.DISPOSING)
        observable.onRoomStateChanged(roomState)

        // The callback runs after the final state is set. Observers are cleared last, so
        // onRoomExit still reaches them.
        disposeRoom(RoomState.DISPOSED, {
            observable.onRoomExit()
            observable.removeAllObservers()
            coreAV.logger?.info(8, message = "room disposed")
        })
    }

    /**
     * Publish a [Publisher] in the room
     *
     * @param publisher [Publisher] to publish
     */
    override fun publish(publisher: Publisher): Unit = addPublisher(publisher)

    /**
     * Unpublish a [Publisher] in the room
     *
     * @param publisher [Publisher] to unpublish
     */
    override fun unpublish(publisher: Publisher): Unit {
        coreAV.logger?.info(8, message = "user requested to unpublish")
        coreAV.logger?.debug(8, message = "unpublish " + publisher.toString())

        // The type check comes before the empty-map check, so a wrong type throws even when no
        // publisher is set.
        if (publisher !is MediaStatePublisher) throw RoomException("The publisher does not extend MediaStatePublisher interface!")
        // Only emptiness is checked, and publishersMap is left as it is; removeStream deletes the
        // entry itself after calling this.
        if (publishersMap.isEmpty()) {
            coreAV.logger?.error(8, message = "there was no publisher set")
            return
        }

        publisher.unpublish()
        publisher.dispose()
        coreAV.logger?.info(8, message = "remove publisher from room")
    }

    /**
     * Subscribe to a [Subscriber] in the room
     *
     * @param subscriber [Subscriber] to subscribe
     */
    override fun subscribe(subscriber: Subscriber): Unit = addSubscriber(subscriber)

    /**
     * Unsubscribe a [Subscriber] from the room
     *
     * @param subscriber [Subscriber] to unsubscribe
     */
    override fun unsubscribe(subscriber: Subscriber): Unit {
        coreAV.logger?.info(4, message = "user requested to unsubscribe")
        coreAV.logger?.debug(4, message = subscriber.toString())

        // Here the empty-map check comes first, so a subscriber of the wrong type just logs and
        // returns when the list is empty.
        if (subscribersMap.isEmpty()) {
            coreAV.logger?.error(8, message = "there are no subscribers in the list")
            return
        }

        if (subscriber !is MuteAwareSubscriber) throw RoomException("The subscriber does not extend MuteAwareSubscriber interface!")

        // id!! throws for a subscriber without an id. The entry is removed before unsubscribe and
        // dispose run.
        subscribersMap.remove(subscriber.id!!)
        subscriber.unsubscribe()
        subscriber.dispose()

        coreAV.logger?.info(8, message = "removed subscriber from room list")
        coreAV.logger?.debug(8, message = "removed " + subscriber.toString())
    }

    /**
     * Mute all [Subscriber] in the room
     *
     * @param audioMuted [Boolean] value
     */
    override fun muteAllSubscribersAudio(audioMuted: Boolean) {
        // The flag is stored even when there are no subscribers yet, so onLocalSubscriberAdded can
        // apply it later. Each subscriber gets a new MuteStreamOption built from the audio value,
        // written back through setOptions, and its stream's audio is set to the inverse:
        // audioMuted = true gives setAudioEnabled(false).
        subscriberAudioMuted = audioMuted
        for ((_, subscriber) in subscribersMap) {
            val options = subscriber.options
            options.muteStream = (MuteStreamOption(audio = audioMuted))
            subscriber.setOptions(options)
            subscriber.stream.setAudioEnabled(!audioMuted)
        }
    }

    /**
     * Pause all [Subscriber] in the room
     *
     * @param videoMuted [Boolean] value
     */
    override fun muteAllSubscribersVideo(videoMuted: Boolean) {
        // Same pattern as the audio case, with a video-only MuteStreamOption and
        // setVideoEnabled(!videoMuted).
        subscriberVideoMuted = videoMuted
        for ((_, subscriber) in subscribersMap) {
            val options = subscriber.options
            options.muteStream = (MuteStreamOption(video = videoMuted))
            subscriber.setOptions(options)
            subscriber.stream.setVideoEnabled(!videoMuted)
        }
    }

    /**
     * Mute all [Publisher] in the room
     *
     * @param audioMuted [Boolean] value
     */
    override fun muteAllPublishersAudio(audioMuted: Boolean) {
        // Publisher options are changed in place, without a setOptions call, and the stream's
        // audio gets the inverse of the flag.
        publisherAudioMuted = audioMuted
        for ((_, publisher) in publishersMap) {
            publisher.options.muteStream = (MuteStreamOption(audioMuted))
            publisher.stream.setAudioEnabled(!audioMuted)
        }
    }

    /**
     * Pause all [Publisher] in the room
     *
     * @param videoMuted [Boolean] value
     */
    override fun muteAllPublishersVideo(videoMuted: Boolean) {
        // Like the publisher audio case, but for video, which uses the named video argument.
        publisherVideoMuted = videoMuted
        for ((_, publisher) in publishersMap) {
            publisher.options.muteStream = (MuteStreamOption(video = videoMuted))
            publisher.stream.setVideoEnabled(!videoMuted)
        }
    }

    /**
     * A null argument leaves that device untouched, so the microphone and the speaker can be
     * changed separately. This acts on the audio module, not on the per-actor options, and leaves
     * the room's mute flags unchanged.
     */
    override fun muteAudioAllActors(microphoneMuted: Boolean?, speakersMuted: Boolean?) {
        if (microphoneMuted != null) coreAV.mAudioModule?.setMicrophoneMute(microphoneMuted)
        if (speakersMuted != null) coreAV.mAudioModule?.setSpeakerMute(speakersMuted)
    }

    /**
     * Works out who owned the stream. A local subscriber is unsubscribed and reported removed;
     * otherwise a local publisher is unpublished and reported removed; otherwise the stream is
     * reported as a remote publisher leaving. Each branch returns, so only one fires. Unknown or
     * null ids return at once, and the streamsMap entry is left to the caller.
     */
    private fun removeStream(streamId: String?): Unit {
        val stream = streamsMap[streamId] ?: return

        val localSubscriber = getSubscriber(stream)
        if (localSubscriber != null) {
            coreAV.logger?.info(4, message = "Local subscriber got removed from remote")
            coreAV.logger?.debug(4, message = "local subscriber=" + localSubscriber + " removed from remote ")
            unsubscribe(localSubscriber)
            subscribersMap.remove(localSubscriber.id!!)
            observable.onLocalSubscriberRemoved(localSubscriber)
            return
        }

        val localPublisher = getPublisher(stream)
        if (localPublisher != null) {
            coreAV.logger?.info(2, message = "Local publisher got removed from remote")
            coreAV.logger?.debug(2, message = "local publisher=" + localPublisher + " removed from remote ")
            unpublish(localPublisher)
            // unpublish does not touch publishersMap, so the entry is removed here.
            publishersMap.remove(localPublisher.id!!)
            observable.onLocalPublisherRemoved(localPublisher)
            return
        }

        observable.onRemotePublisherLeft(stream)
    }

    /**
     * Shared teardown for leave, channel failure and reconnect. With invalidateSession false,
     * every stream goes through removeStream, then the map, the channel observers and the
     * connection are dropped and the stats logger is destroyed. With true, as onReconnecting
     * passes it, all of that is skipped and only the state changes, so streams and actors remain
     * for the next onRoomConnected.
     */
    private fun disposeRoom(finalState: RoomState, callback: () -> Unit, invalidateSession: Boolean = false): Unit {
        // Once DISPOSED or FAILED, later calls do nothing, so a failure arriving after leave has
        // finished, or a second failure, is ignored.
        if (roomState == RoomState.DISPOSED || roomState == RoomState.FAILED) {
            coreAV.logger?.warn(8, message = "already disposed")
            return
        }

        coreAV.logger?.info(8, message = "room disposing...")
        if (!invalidateSession) {
            // removeStream itself changes only the actor maps, not streamsMap, so the key set
            // stays stable during this loop; clear follows it.
            for (streamId in streamsMap.keys) removeStream(streamId)
            streamsMap.clear()
            // Listeners are removed before disconnect, so this room's listener should receive
            // nothing from the channel during or after the disconnect.
            licodeChannel.observers.removeAllObservers()
            licodeChannel.disconnect()
            InternalStatsLogger.destroy()
        }

        val newState = finalState
        // The state is set and announced before the callback, so a callback that clears observers
        // runs only after they have heard the final state.
        setRoomState(newState)
        observable.onRoomStateChanged(roomState)
        callback.invoke()
    }

    /**
     * These accessors return the live maps rather than copies, so changes made through them bypass
     * the checks in addPublisher and addSubscriber.
     */
    internal fun getPublishersMap(): LinkedHashMap<String, MediaStatePublisher> = publishersMap

    internal fun getSubscribersMap(): LinkedHashMap<String, MuteAwareSubscriber> = subscribersMap

    /**
     * @return Compact representation of the room object, useful for debug logging.
     */
    override fun toString(): String {
        // Only reads state; each map's toString lists all of its entries.
        return "Room(" +
                "roomState=${roomState}, " +
                "roomInfo=$roomInfo, " +
                "streams=${streamsMap}, " +
                "publishers=${publishersMap}, " +
                "subscribers=${subscribersMap}, " +
                "observers=${observable.observers.toList()}, " +
                "licodeChannel=${licodeChannel}, " +
                "muteAllSubscribersAudio=$subscriberAudioMuted, " +
                "muteAllSubscribersVideo=$subscriberVideoMuted, " +
                "muteAllPublishersAudio=$publisherAudioMuted, " +
                "muteAllPublishersVideo=$publisherVideoMuted" +
                ")"
    }

    internal fun getObservable(): RoomObservable = observable

    internal fun getStreamsMap(): LinkedHashMap<String, Stream> = streamsMap

    /**
     * Networking channel listener callbacks
     */
    private inner class RoomChannelListener : ObserverDispatcher() {


        /**
         * Streams that arrive while the room is not CONNECTED are dropped; the streams present at
         * connect time come in through onRoomConnected instead.
         */
        override fun onStreamReceived(stream: Stream): Unit {
            if (roomState != RoomState.CONNECTED) return

            coreAV.logger?.info(8, message = "adding remote stream to room")
            coreAV.logger?.debug(8, message = "adding remote " + stream.toString())

            // A stream id seen before is logged and ignored, so observers are told of each stream
            // once on this path.
            if (streamsMap.containsKey(stream.streamId)) {
                coreAV.logger?.error(8, message = "this stream is already in the room")
                return
            }

            // Stored before the owner check, so a local publisher's own stream is kept as well;
            // that entry lets removeStream reach the publisher when the stream stops.
            streamsMap[stream.streamId] = stream

            // The server also announces the local publisher's stream. A match means the publisher
            // is live, and it is reported as a local join rather than as a remote publisher.
            val localPublisher: Publisher? = publishersMap.values.firstOrNull { it.stream.streamId == stream.streamId }
            if (localPublisher != null) {
                coreAV.logger?.info(8, message = "Ignoring received remote stream for local publisher")
                observable.onLocalPublisherJoined(localPublisher)
            } else {
                observable.onRemotePublisherJoined(stream)
            }
        }

        /**
         * Only drops the map entry. Unlike onStreamStopped it does not call removeStream, so no
         * local actor is stopped and no observer is told.
         */
        override fun onStreamRemoved(streamId: String?): Unit {
            coreAV.logger?.info(8, message = "Stream failed to connect")
            coreAV.logger?.debug(8, message = "Stream = " + streamId + " failed.")
            streamsMap.remove(streamId)
        }


        override fun onRoomConnected(roomProperties: RoomProperties, streams: HashMap<String, Stream>): Unit {
            // Accepts only CONNECTING, set by join, or RECONNECTING, set by onReconnecting; in any
            // other state, such as after leave, the event is ignored.
            if (roomState != RoomState.CONNECTING && roomState != RoomState.RECONNECTING) return

            coreAV.logger?.info(8, message = "channel connected, updating room details...")
            coreAV.logger?.debug(8, message = "with " + roomProperties.toString() + " and " + streams.entries.map { it: MutableMap.MutableEntry<String, Stream> ->
                it.value
            })

            // Missing ICE servers become an empty list, while type!! throws if the properties
            // carry no type.
            this@RoomImpl.setRoomInfo(RoomInfo(peerConnectionIceServers = roomProperties.iceServers ?: arrayListOf(),
                    roomType = roomProperties.type!!,
                    roomId = roomProperties.roomId,
                    sessionId = roomProperties.sessionId))
            // putAll keeps the entries already held and overwrites those with the same id, so
            // after a reconnect the streams kept from before stay.
            this@RoomImpl.streamsMap.putAll(streams)

            // The state is set before onRoomEnter, so observers that read roomState inside that
            // callback see CONNECTED.
            this@RoomImpl.setRoomState(RoomState.CONNECTED)

            this@RoomImpl.observable.onRoomStateChanged(roomState)
            this@RoomImpl.observable.onRoomEnter()

            // Only streams tied to no local subscriber or publisher are announced as remote; after
            // a reconnect, for example, a stream this client already subscribes to is not
            // announced again.
            streams.forEach { (_, stream) ->
                if (subscribersMap.values.none { it.stream.streamId == stream.streamId } && this@RoomImpl.publishersMap.values.none { it.stream.streamId == stream.streamId }) this@RoomImpl.observable.onRemotePublisherJoined(stream)
            }
        }

        /**
         * Uses the default invalidateSession, so the full teardown runs and the room ends as
         * FAILED.
         */
        override fun onDisconnected(): Unit {
            // Only a connected or connecting room fails when its channel goes down.
            if (roomState != RoomState.CONNECTED && roomState != RoomState.CONNECTING) return

            coreAV.logger?.error(8, message = "room failed - network channel disconnected")

            disposeRoom(RoomState.FAILED, {
                // The error is sent before observers are cleared, so it is the last event they
                // get.
                observable.onRoomError("Room got disconnected from network")
                observable.removeAllObservers()
                coreAV.logger?.info(8, message = "room disposed")
            })
        }

        /**
         * There is no state guard here. disposeRoom itself skips a room that is already DISPOSED
         * or FAILED, and otherwise passes the server's reason on to observers.
         */
        override fun onRoomDisconnected(reason: String): Unit {
            coreAV.logger?.error(8, message = "room error " + reason)
            disposeRoom(RoomState.FAILED, {
                observable.onRoomError(reason)
                observable.removeAllObservers()
                coreAV.logger?.info(8, message = "room disposed")
            })
        }

        override fun onReconnecting(): Unit {

            // Only a CONNECTED room moves to RECONNECTING. Passing true keeps streams and actors
            // and skips the disconnect, so onRoomConnected can bring the room back.
            if (roomState != RoomState.CONNECTED) return
            disposeRoom(RoomState.RECONNECTING, { observable.onRoomReconnecting() }, true)
        }

        fun onRemoveAllStreams(): Unit {
            coreAV.logger?.info(8, message = "removing all streams from room")
            for (streamId in streamsMap.keys) removeStream(streamId)
            streamsMap.clear()
        }

        /**
         * removeStream runs first because it needs the streamsMap entry to find the stream; the
         * entry is removed afterwards.
         */
        override fun onStreamStopped(streamId: String?): Unit {
            coreAV.logger?.info(8, message = "removing stream from room")
            coreAV.logger?.debug(8, message = streamId.toString())
            removeStream(streamId)
            streamsMap.remove(streamId)
        }

        /**
         * Config updates for streams that belong to a local publisher or subscriber are skipped,
         * so only streams with no local actor receive the new flags.
         */
        override fun onStreamConfigChanged(streamId: String, config: StreamConfig): Unit {
            if (publishersMap.values.any { it.stream.streamId == streamId }) {
                coreAV.logger?.info(8, message = "Ignoring received onStreamUpdate for local publisher")
                return
            }
            if (subscribersMap.values.any { it.stream.streamId == streamId }) {
                coreAV.logger?.info(8, message = "Ignoring received onStreamUpdate for local subscriber")
                return
            }

            coreAV.logger?.info(8, message = "received update stream config")
            coreAV.logger?.debug(8, message = "stream that will be updated " + streamId)

            // An unknown stream id returns silently, after the logging above.
            val stream = streamsMap[streamId] ?: return

            coreAV.logger?.info(8, message = "update stream config...")
            coreAV.logger?.debug(8, message = "new configuration = " + config.toString())


            // All three values are copied onto the stream before one update event is sent for it.
            stream.setAudioMuted(config.audioMuted)
            stream.setVideoMuted(config.videoMuted)
            stream.isScreenshare = config.screen
            observable.onRemotePublisherUpdateStream(stream)
        }
    }
}
