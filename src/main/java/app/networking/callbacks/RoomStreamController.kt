/*
 * Drives one room's audio/video signaling over a Socket.IO connection. The constructor registers
 * Emitter listeners for server events, and the internal methods emit client requests with
 * Gson-serialized payloads. Incoming events are parsed by the nested listener classes and passed
 * to the shared observers dispatcher. Replies to requests come back through AckWithTimeout
 * subclasses, which turn the reply arguments into a success or failure callback posted through
 * runOnMainThread. The roomProperties field is the shared state: setRoomProperties stores it and
 * announces it with a stream map, and onStreamsUpdated later replaces its stream list.
 */
package app.networking.callbacks

import app.av.connection.AbstractSocketConnection
import app.av.connection.AckWithTimeout
import app.av.connection.ConnectionState
import app.av.connection.NoAck
import app.av.connection.ObservableConnection
import app.av.connection.SocketEventLogger
import app.av.connection.createPublishedStreamDescription
import app.av.connection.toPublishedStreamDescription
import app.av.connection.toStream
import app.util.toJSON
import com.google.gson.reflect.TypeToken
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.PubSubFailure
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.privator.core_av.networking.internal.models.PublishingRequest
import com.privator.core_av.networking.internal.models.RoomProperties
import com.privator.core_av.networking.internal.models.StartStreamRequest
import com.privator.core_av.networking.internal.models.StopStreamRequest
import com.privator.core_av.networking.internal.models.StreamConfig
import com.privator.core_av.networking.internal.models.StreamUpdate
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomToken
import com.privator.core_av.room.RoomUser
import io.socket.emitter.Emitter
import org.json.JSONObject

/** This receives various different [io.socket.client.Socket] notifications and translates them into [observers] or SocketAck responses
 * @param token the room token
 */
class RoomStreamController(private val token: RoomToken) : AbstractSocketConnection<RoomObserver2, ObserverDispatcher>(), ObservableConnection<RoomObserver2, ObserverDispatcher> {

    /**
     * The connection settings come from the private values below: port reports the timeout value
     * (15), namespace the token's socket path, url the token's url and path an empty prefix. These
     * getters read the values on each access rather than copying them at declaration.
     */
    override val port: Int get() = timeout
    override val namespace: String? get() = socketPath
    override val url: String get() = serverUrl
    override val path: String get() = prefix

    /** The notifier for the observers interested to this controller */
    override val observers: ObserverDispatcher = NullObservers()

    /** The last room properties received */
    internal var roomProperties: RoomProperties? = null

    private val timeout = 15
    private val socketPath = token.socketPath
    private val prefix = ""
    /**
     * This is a non-null assertion, so constructing the controller with a token whose url is null
     * throws at this line.
     */
    private val serverUrl: String = token.url!!

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so every private
     * value above is already assigned when registerListeners runs here.
     */
    init {

        /** Set up socket handler for audio video notifications */
        registerListeners()
    }

    /* Socket connection */
    override fun connect() {
        // The base connection step runs before the token is emitted; sendToken emits nothing if
        // getSocket() still returns null at that point.
        super.connect()
        sendToken()
    }

    /**
     * Registers one Emitter.Listener per server event name on the socket returned by getSocket();
     * with no socket, only the base registration runs.
     */
    override fun registerListeners() {
        super.registerListeners()
        getSocket()?.apply {

            // Handshake socket protocol
            on("reconnect", ReconnectListener("reconnect", null, this, this@RoomStreamController))
            // Inside apply the socket is the implicit receiver, but forwardError is a
            // RoomStreamController extension, so each failure lambda binds it to this controller
            // and ends in observers.onRoomDisconnected.
            on("connection_failed", PubSubFailureListener("connection_failed", { forwardError(it ?: "") }, this@RoomStreamController))
            // Two listeners share the connection_failed event; the Socket.IO emitter calls every
            // listener registered for an event in registration order, so both run for each such
            // event.
            on("connection_failed", PubSubFailureListener2("connection_failed", { forwardError(it) }, this@RoomStreamController))

            // Streams added to or removed from the room
            on("onAddStream", PublishedStreamListener("onAddStream", { forwardError(it) }, this@RoomStreamController))
            on("onRemoveStream", PublishedStreamIdListener("onRemoveStream", { forwardError(it) }, this@RoomStreamController))

            // User publish/unpublish notifications
            on("publish_me", StreamAddedHandler("publish_me", { forwardError(it) }, this@RoomStreamController))
            on("unpublish_me", StreamRemovedHandler("unpublish_me", { forwardError(it) }, this@RoomStreamController))

            // Handshake connections establishment
            on("signaling_message_erizo", LicodeHandshakeHandler("signaling_message_erizo", { forwardError(it) }, this@RoomStreamController))
            on("signaling_message_peer", LicodeHandshakeAckHandler("signaling_message_peer", { forwardError(it) }, this@RoomStreamController))

            // Stream update notification
            on("onUpdateStreamConfig", StreamUpdateListener("onUpdateStreamConfig", { forwardError(it ?: "") }, this@RoomStreamController))
        }
    }

    // ~ Recording #########################################################################################

    /** Start a recording
     * @param stream stream to be recorded
     * @param success success callback
     * @param error error string.
     */
    internal fun startRecorder(stream: Stream, success: (url: String?) -> Unit, error: (String?) -> Unit) {
        getSocket()?.apply {
            // The request carries only the stream id. The reply goes to StringPayloadCallback,
            // which needs exactly one non-null reply argument and passes it to success as a
            // String.
            val request = StartStreamRequest(stream.streamId)
            // This throws if PrivatorCoreAV has no instance or the instance is not a PrivatorCoreAV.
            // The same applies to every emit below.
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            // A payload that is already a String is sent unchanged; any other object is turned
            // into JSON by the Gson instance of the core object. The same pattern builds the
            // payload of each request below that has one.
            val payload = request as? String ?: av.gson.toJSON(request)
            // When a network logger is set, each request logs two entries: the event name first,
            // then the payload text.
            av.networkLogger?.onMessageSent("com.privator.core_av", "startRecorder")
            av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
            // The ack waits up to 60000 ms (60 s); each acknowledged request in this class uses
            // the same timeout.
            emit("startRecorder", payload,
                StringPayloadCallback(av, "startRecorder", payload, 60000L, this@RoomStreamController, success, error))
        }
    }

    /** Stop a recording
     * @param recordingId recording id
     * @param success success callback
     * @param error error string.
     */
    internal fun stopRecorder(recordingId: String, success: () -> Unit, error: (String?) -> Unit) {
        getSocket()?.apply {
            val request = StopStreamRequest(recordingId)
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            val payload = request as? String ?: av.gson.toJSON(request)
            av.networkLogger?.onMessageSent("com.privator.core_av", "stopRecorder")
            av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
            // ActionResponseCallback calls success with no value, and only when the reply is
            // exactly one non-null argument that Gson can read as a String.
            emit("stopRecorder", payload, ActionResponseCallback(av, "stopRecorder", payload, 60000L, this@RoomStreamController, success, error))
        }
    }

    // ~ Broadcast #############

    /** Starts a broadcast out of a stream
     * @param stream stream to be broadcasted
     * @param success success callback
     * @param error error string.
     */
    internal fun startBroadcast(stream: Stream, success: (String) -> Unit, error: (String?) -> Unit) {
        getSocket()?.apply {
            val request = StartStreamRequest(stream.streamId)
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            val payload = request as? String ?: av.gson.toJSON(request)
            av.networkLogger?.onMessageSent("com.privator.core_av", "startBroadcast")
            av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
            // StringResponseCallback reads the reply as an error flag followed by a value, so
            // success here receives the second reply argument, unlike startRecorder, which uses
            // the first.
            emit("startBroadcast", payload, StringResponseCallback(av, "startBroadcast", payload, 60000L, this@RoomStreamController, success, error))
        }
    }

    /** Stops a broadcast out of a stream
     * @param broadcastId the id of the broadcast
     * @param success success callback
     * @param error error string.
     */
    internal fun stopBroadcast(broadcastId: String, success: () -> Unit, error: (String?) -> Unit) {
        getSocket()?.apply {
            val request = StopStreamRequest(broadcastId)
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            val payload = request as? String ?: av.gson.toJSON(request)
            av.networkLogger?.onMessageSent("com.privator.core_av", "stopBroadcast")
            av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
            emit("stopBroadcast", payload, ActionAck(av, "stopBroadcast", payload, 60000L, this@RoomStreamController, success, this@RoomStreamController, error))
        }
    }

    // ~ Streams #########################################################################################

    /** Subscribes to a published stream
     * @param stream remote stream
     * @param option mute options of the subscription
     * @param success success callback
     * @param error error string.
     */
    internal fun subscribeStream(stream: Stream, option: MuteStreamOption?, success: (Any?) -> Unit, error: (String?) -> Unit) {
        // When getSocket() returns null, neither success nor error is called, so callers get no
        // callback in that case.
        getSocket()?.apply {
            val description = toPublishedStreamDescription(stream, option)
            // A null description from toPublishedStreamDescription is reported to error through
            // runOnMainThread with a fixed message, and nothing is emitted.
            if (description == null) {
                runOnMainThread(ErrorNotifier("Object to Emit was null", this@RoomStreamController, error))
            } else {
                val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
                val payload = description as? String ?: av.gson.toJSON(description)
                av.networkLogger?.onMessageSent("com.privator.core_av", "subscribe")
                av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
                // The description and an empty JSONObject go out as two event arguments ahead of
                // the ack.
                emit("subscribe", payload, JSONObject(), ObjectResponseCallback(av, "subscribe", 60000L, this@RoomStreamController, success, error))
            }
        }
    }

    /** Unsubscribe from a peer
     * @param stream remote stream
     */
    internal fun unsubscribeStream(stream: Stream) {
        getSocket()?.apply {
            val streamId = stream.streamId
            // A stream without an id is skipped silently: nothing is emitted or logged, and no
            // callback exists to report it.
            if (streamId != null) {
                val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
                av.networkLogger?.onMessageSent("com.privator.core_av", "unsubscribe")
                av.networkLogger?.onMessageSent("com.privator.core_av", streamId.toString())
                // The bare stream id is the only event argument and is not passed through Gson.
                emit("unsubscribe", streamId, SocketAckHandlerAlt(av, "unsubscribe", streamId, 60000L))
            }
        }
    }

    /**
     * Creates a [PublishedStreamDescription] with provided [stream] and emits the publish command to the socket
     *
     * @param stream the stream to publish
     */
    internal fun publishStream(roomUser: RoomUser, stream: Stream, roomInfo: RoomInfo, success: (String?) -> Unit, error: (String?) -> Unit) {

        // The description is built before the socket is checked, so it is created even when
        // getSocket() returns null and nothing is sent.
        createPublishedStreamDescription(roomUser, stream, roomInfo).let {
            getSocket()?.apply {
                if (it == null) {
                    runOnMainThread(ErrorNotifier("Object to Emit was null", this@RoomStreamController, error))
                } else {
                    val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
                    val payload = it as? String ?: av.gson.toJSON(it)
                    av.networkLogger?.onMessageSent("com.privator.core_av", "publish")
                    av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
                    // As with subscribe, the payload is followed by an empty JSONObject. The reply
                    // goes to RoomPropertiesAck, which is given both caller callbacks and the
                    // controller.
                    emit("publish", payload, JSONObject(), RoomPropertiesAck(av, "publish", 60000L, this@RoomStreamController, success, this@RoomStreamController, error))
                }
            }
        }
    }


    /** Unpublish the currently streamed image/video
     * @param stream busy stream
     */
    internal fun unpublishStream(stream: Stream) {
        getSocket()?.apply {
            val streamId = stream.streamId
            // As with unsubscribe, a stream without an id sends nothing; this request takes no
            // callbacks, so its outcome is handled only by SocketAckHandler.
            if (streamId != null) {
                val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
                av.networkLogger?.onMessageSent("com.privator.core_av", "unpublish")
                av.networkLogger?.onMessageSent("com.privator.core_av", streamId.toString())
                emit("unpublish", streamId, SocketAckHandler(av, "unpublish", streamId, 60000L))
            }
        }
    }

    /** Update the [Stream] muted state
     * @param stream muted stream
     */
    internal fun updateStreamConfig(stream: Stream) {

        // Copies the audio-muted, video-muted and screenshare flags at call time, so later changes
        // to the stream need another call.
        StreamUpdate(stream.streamId, StreamConfig(stream.isAudioMuted, stream.isVideoMuted, stream.isScreenshare)).let {

            getSocket()?.apply {
                val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
                val payload = it as? String ?: av.gson.toJSON(it)
                av.networkLogger?.onMessageSent("com.privator.core_av", "streamUpdateConfig")
                av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
                // No ack is attached, so no reply is awaited, no timeout runs and no callback
                // fires.
                emit("streamUpdateConfig", payload, JSONObject())
            }
        }
    }

    /** Sends the room token to join the room */
    internal fun sendToken() {
        getSocket()?.apply {
            if (token == null) {
                notifyError("Object to Emit was null")
            } else {
                val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
                val payload = token as? String ?: av.gson.toJSON(token)
                av.networkLogger?.onMessageSent("com.privator.core_av", "token")
                av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
                // RoomPropertiesResponseAck gets no caller lambdas, only the controller (twice),
                // so whatever the token reply produces can only be handled through the controller.
                emit("token", payload, RoomPropertiesResponseAck(av, "token", payload, 60000L, this@RoomStreamController, this@RoomStreamController))
            }
        }
    }

    /** Sends the signaling with the handshake process
     * @param message the handshake message
     */
    internal fun sendSignalingMessage(message: LicodeHandshakeMessage?) {
        getSocket()?.apply {
            // A null message throws a Throwable straight to the caller, whereas publish and
            // subscribe report null through error. This happens only when a socket exists, because
            // the check sits inside apply.
            if (message == null) throw Throwable("Object to Emit was null")
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            val payload = message as? String ?: av.gson.toJSON(message)
            av.networkLogger?.onMessageSent("com.privator.core_av", "signaling_message")
            av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
            // Like streamUpdateConfig, this sends an empty JSONObject as second argument and
            // attaches no ack, so the caller learns nothing about delivery.
            emit("signaling_message", payload, JSONObject())
        }
    }

    // ~ Externals #########################################################################################

    fun registerObserver(observer: RoomObserver2) {
        // Adds the observer to the dispatcher through which the socket listeners and room-property
        // updates in this class report.
        observers.addObserver(observer)
    }

    fun unregisterObserver(observer: RoomObserver2) {
        observers.removeObserver(observer)
    }

    /** Bridges the private handlers of this class to the socket listeners */
    companion object {
        /**
         * These member extensions live in the companion, so they can be called wherever the
         * companion is in scope, such as the lambdas in registerListeners, while the methods they
         * reach stay private.
         */
        fun RoomStreamController.forwardRoomProperties(roomProperties: RoomProperties) {
            setRoomProperties(roomProperties)
        }

        /**
         * Applies a new stream list, which is ignored unless the connection state is CONNECTED.
         */
        fun RoomStreamController.forwardStreams(streams: ArrayList<PublishedStreamDescription>) {
            onStreamsUpdated(streams)
        }

        /**
         * Each listener failure routed here is reported as a room disconnection carrying the given
         * text.
         */
        fun RoomStreamController.forwardError(msg: String) {
            notifyError(msg)
        }
    }

    /**
     * Errors, including the fixed parse-failure text from the listeners, are delivered through
     * onRoomDisconnected rather than through a separate error event.
     */
    private fun notifyError(errorMsg: String) {
        observers.onRoomDisconnected(errorMsg)
    }

    private fun onStreamsUpdated(streams: ArrayList<PublishedStreamDescription>) {
        // Updates that arrive in any other connection state are dropped without notice, and the
        // stored properties keep their old stream list.
        if (state != ConnectionState.CONNECTED) return
        // onConnected fires on each accepted update, before the room is announced again below.
        observers.onConnected()
        // Replaces the stream list of the stored object in place; the same RoomProperties object
        // is then passed to setRoomProperties.
        roomProperties?.streams = streams
        // Requires roomProperties to have been stored earlier through setRoomProperties. While it
        // is still null, the safe call above does nothing and this assertion throws a
        // NullPointerException.
        setRoomProperties(roomProperties!!)
    }

    private fun setRoomProperties(roomProperties: RoomProperties) {

        // A fresh map is built on each call, so observers never receive streams left over from an
        // earlier call.
        val streamsMap = hashMapOf<String, Stream>()
        // The field is stored before observers are notified, so an observer that reads
        // roomProperties sees the new value.
        this.roomProperties = roomProperties

        // map is used only to fill streamsMap, keyed by streamId. Descriptions converting to ids
        // a, b, a leave two entries, with a holding the third one. A null stream list yields an
        // empty map.
        roomProperties.streams?.map {
            val stream = toStream(it)
            streamsMap.put(stream.streamId, stream)
        }
        // Each call, including every accepted update from onStreamsUpdated, is announced through
        // onRoomConnected with the full properties and the rebuilt map.
        observers.onRoomConnected(roomProperties, streamsMap)
    }

    /**
     * Subclassing TypeToken keeps PublishingRequest as a runtime type that Gson can read, which a
     * plain generic argument would lose to erasure.
     */
    internal class PublishingRequestTypeToken : TypeToken<PublishingRequest>()


    /**
     * Handles onAddStream: parses one PublishedStreamDescription from the event, converts it with
     * toStream and passes the result to observers.onStreamReceived. Any exception along the way
     * becomes the fixed onFailure message instead.
     */
    private class PublishedStreamListener(private val className: String, private val onFailure: ((error: String) -> Unit)?, private val controller: RoomStreamController) : Emitter.Listener {
        class PublishedStreamTypeToken : TypeToken<PublishedStreamDescription>()

        override fun call(vararg args: Any?) {
            try {
                val coreAV = PrivatorCoreAV.instance as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", className)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))

                if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")

                // A JSONObject first argument is parsed from its own text. Any other shape
                // serializes the whole argument array, so ["x"] becomes a JSON array; when that
                // JSON does not match the target type, Gson throws and the catch reports the
                // failure.
                val jsonString = if (args.isNotEmpty() && args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)

                val response = coreAV.gson.fromJson<PublishedStreamDescription>(jsonString, PublishedStreamTypeToken().type)
                controller.observers.onStreamReceived(toStream(response))
            } catch (err: Throwable) {
                // Any failure, including a failed cast of PrivatorCoreAV.instance, ends here and is
                // reported with one fixed message whatever the cause.
                SocketEventLogger.logError(className, err, null, args)
                onFailure?.invoke("Failed to convert response from server")
            }
        }
    }

    /**
     * Handles onRemoveStream with the same parsing as onAddStream, but only the id of the parsed
     * description is passed on, to observers.onStreamStopped.
     */
    private class PublishedStreamIdListener(private val className: String, private val onFailure: ((error: String) -> Unit)?, private val controller: RoomStreamController) : Emitter.Listener {
        class PublishedStreamTypeToken : TypeToken<PublishedStreamDescription>()

        override fun call(vararg args: Any?) {
            try {
                val coreAV = PrivatorCoreAV.instance as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", className)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))

                if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")

                val jsonString = if (args.isNotEmpty() && args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)

                val response = coreAV.gson.fromJson<PublishedStreamDescription>(jsonString, PublishedStreamTypeToken().type)
                controller.observers.onStreamStopped(response.id)
            } catch (err: Throwable) {
                SocketEventLogger.logError(className, err, null, args)
                onFailure?.invoke("Failed to convert response from server")
            }
        }
    }

    /**
     * Parses a PubSubFailure and reports its streamId through observers.onStreamRemoved. A parse
     * failure calls onFailure, which the registration routes to forwardError and so to
     * onRoomDisconnected.
     */
    private class PubSubFailureListener2(private val className: String, private val onFailure: ((error: String) -> Unit)?, private val controller: RoomStreamController) : Emitter.Listener {
        class PubSubFailureTypeToken : TypeToken<PubSubFailure>()

        override fun call(vararg args: Any?) {
            try {
                val coreAV = PrivatorCoreAV.instance as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", className)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))

                if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")

                val jsonString = if (args.isNotEmpty() && args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)

                val response = coreAV.gson.fromJson<PubSubFailure>(jsonString, PubSubFailureTypeToken().type)
                controller.observers.onStreamRemoved(response.streamId)
            } catch (err: Throwable) {
                SocketEventLogger.logError(className, err, null, args)
                onFailure?.invoke("Failed to convert response from server")
            }
        }
    }

    /**
     * Ack handler for an error flag plus a value. Replies [false, X] or [null, X] succeed with X
     * read by Gson as a String; any other first value fails with the second argument's text.
     */
    private class StringResponseCallback(private val coreAV: PrivatorCoreAV, private val className: String, private val source: Any?, timeoutMs: Long, private val controller: RoomStreamController, private val onSuccess: (responseMessage: String) -> Unit, private val onFailure: (error: String) -> Unit) : AckWithTimeout(timeoutMs) {
        class StringType : TypeToken<String>()

        /**
         * Wraps the success value as a plain () -> Unit so it can be handed to runOnMainThread;
         * invoking it only calls the owner's onSuccess.
         */
        class SuccessNotifier(private val value: String, private val owner: StringResponseCallback) : () -> Unit {

            override fun invoke() {
                notifySuccess()
            }

            private fun notifySuccess() = owner.onSuccess(value)
        }

        class FailureCallbackInvoker(private val value: String, private val owner: StringResponseCallback) : () -> Unit {

            override fun invoke() {
                notifyFailure()
            }

            private fun notifyFailure() = owner.onFailure(value)
        }

        override fun call(vararg args: Any?) {
            // firstAnswer from AckWithTimeout decides whether this invocation is processed; when
            // it returns false, the call ends without any callback.
            if (!firstAnswer(args)) return
            try {
                // A NoAck first argument is reported as a timeout failure.
                if (args.first() is NoAck) throw Exception("Server response timed out!!")

                // A reply made of one null argument is a failure here, not an empty success as in
                // ObjectResponseCallback.
                if (args.isEmpty() || args.size == 1 && args[0] == null) {
                    throw Throwable("response is null!!")
                }

                // the first argument is an error flag, the second carries the payload or the error message
                if (args[0] != false && args[0] != null) {
                    // For example, [true, "busy"] fails with "busy", while [true, 42] gives a null
                    // message, which the catch replaces with the fixed conversion text.
                    throw Throwable(args[1] as? String)
                }

                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                // Reads the second argument's text as a String through Gson; a value Gson cannot
                // read that way throws and ends in onFailure.
                val response = coreAV.gson.fromJson<String>(args[1].toString(), StringType().type)
                controller.runOnMainThread(SuccessNotifier(response,this))
            } catch (err: Throwable) {
                SocketEventLogger.logError(className, err, source, args)
                // The failure text is the exception message, or the fixed conversion text when
                // there is none; the later cast to String relies on that fallback.
                val message = if (err.message == null) "Failed to convert response from server" else err.message
                controller.runOnMainThread(FailureCallbackInvoker(message as String, this))
            }
        }
    }

    /**
     * Ack handler for subscribe. An empty reply or a single null argument succeeds with null; a
     * null first argument fails with the second as message. Any other first argument is read by
     * Gson into an untyped value, which under default settings is a map for a JSON object and a
     * Double for a number.
     */
    private class ObjectResponseCallback(private val coreAV: PrivatorCoreAV, private val className: String, timeoutMs: Long, private val controller: RoomStreamController, private val onSuccess: (response: Any?) -> Unit, private val onFailure: (error: String) -> Unit) : AckWithTimeout(timeoutMs) {

        class ResultInvoker(private val value: Any?, private val owner: ObjectResponseCallback) : () -> Unit {

            override fun invoke() {
                notifySuccess()
            }

            private fun notifySuccess() = owner.onSuccess(value)
        }

        class ErrorInvoker(private val value: String, private val owner: ObjectResponseCallback) : () -> Unit {

            override fun invoke() {
                notifyFailure()
            }

            private fun notifyFailure() = owner.onFailure(value)
        }

        /**
         * Used only for the empty-reply branch; like ResultInvoker, it passes its value, always
         * null here, to onSuccess.
         */
        class EmptyResultInvoker(private val value: Any?, private val owner: ObjectResponseCallback) : () -> Unit {

            override fun invoke() {
                notifySuccess()
            }

            private fun notifySuccess() = owner.onSuccess(value)
        }

        override
        fun call(vararg args: Any?) {
            if (!firstAnswer(args)) return
            try {
                // firstOrNull, unlike first() in the sibling callbacks, lets an empty argument
                // list reach the empty-reply branch instead of throwing.
                if (args.firstOrNull() is NoAck) throw Exception("Server response timed out!!")

                if (args.isEmpty() || args.size == 1 && args[0] == null) {
                    coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                    controller.runOnMainThread(EmptyResultInvoker(null, this))
                } else {
                    // For example, [null, "not allowed"] fails with "not allowed"; [null] never
                    // gets here because the branch above takes it.
                    if (args[0] == null) {
                        throw Throwable(args[1] as? String)
                    }
                    coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                    // For example, a first argument {"id":5} reaches onSuccess as a map whose id
                    // is 5.0 under Gson's default number handling.
                    val response = coreAV.gson.fromJson(args[0].toString(), Any::class.java)
                    controller.runOnMainThread(ResultInvoker(response,this))
                }
            } catch (err: Throwable) {
                SocketEventLogger.logError(className, err, null, args)
                val message = if (err.message == null) "Failed to convert response from server" else err.message
                controller.runOnMainThread(ErrorInvoker(message as String, this))
            }
        }
    }

    /**
     * Ack handler for startRecorder. Success needs exactly one non-null argument, which Gson reads
     * as a String and passes to onSuccess.
     */
    private class StringPayloadCallback(private val coreAV: PrivatorCoreAV, private val className: String, private val source: Any?, timeoutMs: Long, private val controller: RoomStreamController, private val onSuccess: (responseMessage: String) -> Unit, private val onFailure: (error: String) -> Unit) : AckWithTimeout(timeoutMs) {

        override fun call(vararg args: Any?) {
            if (!firstAnswer(args)) return
            try {
                if (args.first() is NoAck) throw Exception("Server response timed out!!")

                if (args.isEmpty() || args.size == 1 && args[0] == null) {
                    throw Throwable("response is null!!")
                }

                // For example, ["rec"] succeeds, while [null, "no space"] and ["rec", "no space"]
                // both fail with "no space".
                if (args.size != 1 || args[0] == null) {
                    throw Throwable(args[1] as? String)
                }

                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                val response = coreAV.gson.fromJson<String>(args[0].toString(), StringTypeToken().type)

                controller.runOnMainThread(StringSuccessInvoker(response,this))
            } catch (err: Throwable) {
                SocketEventLogger.logError(className, err, source, args)
                val message = if (err.message == null) "Failed to convert response from server" else err.message
                controller.runOnMainThread(StringErrorInvoker(message as String, this))
            }
        }

        class StringTypeToken : TypeToken<String>()

        class StringSuccessInvoker(private val value: String, private val owner: StringPayloadCallback) : () -> Unit {

            override fun invoke() {
                notifySuccess()
            }

            private fun notifySuccess() = owner.onSuccess(value)
        }

        class StringErrorInvoker(private val value: String, private val owner: StringPayloadCallback) : () -> Unit {

            override fun invoke() {
                notifyFailure()
            }

            private fun notifyFailure() = owner.onFailure(value)
        }
    }

    /**
     * Ack handler for stopRecorder. It accepts the same reply shape as StringPayloadCallback but
     * calls onSuccess with no value.
     */
    private class ActionResponseCallback(private val coreAV: PrivatorCoreAV, private val className: String, private val source: Any?, timeoutMs: Long, private val controller: RoomStreamController, private val onSuccess: () -> Unit, private val onFailure: (error: String) -> Unit) : AckWithTimeout(timeoutMs) {

        class StringTypeToken : TypeToken<String>()

        class ErrorInvoker(private val value: String, private val owner: ActionResponseCallback) : () -> Unit {

            override fun invoke() {
                notifyFailure()
            }

            private fun notifyFailure() = owner.onFailure(value)
        }

        override
        fun call(vararg args: Any?) {
            if (!firstAnswer(args)) return
            try {
                if (args.first() is NoAck) throw Exception("Server response timed out!!")

                if (args.isEmpty() || args.size == 1 && args[0] == null) {
                    throw Throwable("response is null!!")
                }

                // A reply with more than one argument fails even when its first argument is
                // non-null; the second argument becomes the message if it is a String.
                if (args.size != 1 || args[0] == null) {
                    throw Throwable(args[1] as? String)
                }

                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                // parsed only to validate the payload; the result is not passed on
                val response = coreAV.gson.fromJson<String>(args[0].toString(), StringTypeToken().type)

                // Success is posted as a lambda that captures onSuccess, while failure uses
                // ErrorInvoker; both go through controller.runOnMainThread.
                controller.runOnMainThread {
                    onSuccess()
                }
            } catch (err: Throwable) {
                SocketEventLogger.logError(className, err, source, args)
                val message = if (err.message == null) "Failed to convert response from server" else err.message
                controller.runOnMainThread(ErrorInvoker(message as String, this))
            }
        }
    }
}
