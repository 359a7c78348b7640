package app.networking.callbacks

import app.av.connection.AbstractSocketConnection
import app.av.connection.ConnectionState
import app.av.connection.ObservableConnection
import app.av.connection.createPublishedStreamDescription
import app.av.connection.toPublishedStreamDescription
import app.av.connection.toStream
import app.util.toJSON
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.privator.core_av.networking.internal.models.RoomProperties
import com.privator.core_av.networking.internal.models.StartStreamRequest
import com.privator.core_av.networking.internal.models.StopStreamRequest
import com.privator.core_av.networking.internal.models.StreamConfig
import com.privator.core_av.networking.internal.models.StreamUpdate
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomToken
import com.privator.core_av.room.RoomUser
import org.json.JSONObject

/** This receives various different [io.socket.client.Socket] notifications and translates them into [observers] or SocketAck responses
 * @param token the room token
 */
internal class RoomStreamController(private val token: RoomToken) : AbstractSocketConnection<RoomObserver, ObserverDispatcher>(), ObservableConnection {

    /**
     * The port, namespace, URL and path getters read the properties declared below, which are
     * fixed when the controller is constructed.
     */
    override fun getPort(): Int = timeout
    override fun getNamespace(): String = socketPath
    override fun getUrl() = serverUrl
    override fun getPath() = prefix

    /** The notifier for the observers interested to this controller */
    override val observers: ObserverDispatcher = NullObservers()

    /** The last room properties received */
    private var roomProperties: RoomProperties? = null

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so these values are
     * set before the init block below runs.
     */
    private val timeout = 15
    private val socketPath = token.socketPath
    private val prefix = ""
    /**
     * Construction throws a NullPointerException when the token has no url.
     */
    private val serverUrl: String = token.url!!

    /**
     * Listeners are registered once, when the controller is created, rather than on each connect.
     */
    init {

        /** Set up socket handler for audio video notifications */
        registerListeners()
    }

    /* Socket connection */
    override fun connect() {
        super.connect()
        // The token is sent right after connecting. If the socket is null, nothing is emitted and
        // no error is reported.
        sendToken()
    }

    override fun registerListeners() {
        super.registerListeners()
        socket?.apply {

            // Handshake socket protocol
            on("reconnect", ReconnectListener("reconnect", null, this, this@RoomStreamController))
            // Both listeners get every "connection_failed" event, since a socket emitter calls
            // each handler registered for the same event.
            on("connection_failed", PubSubFailureListener("connection_failed", { forwardError(it) }, this@RoomStreamController))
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
            on("onUpdateStreamConfig", StreamUpdateListener("onUpdateStreamConfig", { forwardError(it) }, this@RoomStreamController))
        }
    }

    // ~ Recording #########################################################################################

    /** Start a recording
     * @param stream stream to be recorded
     * @param success success callback
     * @param error error string.
     */
    internal fun startRecorder(stream: Stream, success: (url: String?) -> Unit, error: (String?) -> Unit) {
        socket?.apply {
            val request = StartStreamRequest(stream.streamId)
            // This throws if PrivatorCoreAV has no instance or the instance is not a PrivatorCoreAV.
            // The same applies to every emit below.
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            val payload = request as? String ?: av.gson.toJSON(request)
            av.networkLogger?.onMessageSent("com.privator.core_av", "startRecorder")
            av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
            emit("startRecorder", payload,
                StringPayloadCallback(av, "startRecorder", payload, 60000L, this@RoomStreamController, success, this@RoomStreamController, error))
        }
    }

    /** Stop a recording
     * @param recordingId recording id
     * @param success success callback
     * @param error error string.
     */
    internal fun stopRecorder(recordingId: String, success: () -> Unit, error: (String?) -> Unit) {
        socket?.apply {
            val request = StopStreamRequest(recordingId)
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            val payload = request as? String ?: av.gson.toJSON(request)
            av.networkLogger?.onMessageSent("com.privator.core_av", "stopRecorder")
            av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
            emit("stopRecorder", payload, ActionResponseCallback(av, "stopRecorder", payload, 60000L, this@RoomStreamController, success, this@RoomStreamController, error))
        }
    }

    // ~ Broadcast #############

    /** Starts a broadcast out of a stream
     * @param stream stream to be broadcasted
     * @param success success callback
     * @param error error string.
     */
    internal fun startBroadcast(stream: Stream, success: (String) -> Unit, error: (String?) -> Unit) {
        socket?.apply {
            val request = StartStreamRequest(stream.streamId)
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            val payload = request as? String ?: av.gson.toJSON(request)
            av.networkLogger?.onMessageSent("com.privator.core_av", "startBroadcast")
            av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
            emit("startBroadcast", payload, StringResponseCallback(av, "startBroadcast", payload, 60000L, this@RoomStreamController, success, this@RoomStreamController, error))
        }
    }

    /** Stops a broadcast out of a stream
     * @param broadcastId the id of the broadcast
     * @param success success callback
     * @param error error string.
     */
    internal fun stopBroadcast(broadcastId: String, success: () -> Unit, error: (String?) -> Unit) {
        socket?.apply {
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
    internal fun subscribeStream(stream: Stream, option: MuteStreamOption?, success: (Any) -> Unit, error: (String?) -> Unit) {
        socket?.apply {
            val description = stream.toPublishedStreamDescription(option)
            // A null description is never emitted. The error callback gets a failure through post
            // instead.
            if (description == null) {
                post(SubscribeEmitFailure("Object to Emit was null", this@RoomStreamController, error))
            } else {
                val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
                val payload = description as? String ?: av.gson.toJSON(description)
                av.networkLogger?.onMessageSent("com.privator.core_av", "subscribe")
                av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
                // An empty JSONObject is sent as a second argument alongside the description.
                emit("subscribe", payload, JSONObject(), ObjectResponseCallback(av, "subscribe", 60000L, this@RoomStreamController, success, this@RoomStreamController, error))
            }
        }
    }

    /** Unsubscribe from a peer
     * @param stream remote stream
     */
    internal fun unsubscribeStream(stream: Stream) {
        socket?.apply {
            val streamId = stream.streamId
            // With a null stream id, nothing is emitted and nothing is reported to the caller.
            if (streamId != null) {
                val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
                av.networkLogger?.onMessageSent("com.privator.core_av", "unsubscribe")
                av.networkLogger?.onMessageSent("com.privator.core_av", streamId.toString())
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

        createPublishedStreamDescription(roomUser, stream, roomInfo).let {
            socket?.apply {
                // With a null socket, neither emit nor the error callback runs, so the caller
                // hears nothing.
                if (it == null) {
                    post(PublishEmitFailure("Object to Emit was null", this@RoomStreamController, error))
                } else {
                    val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
                    val payload = it as? String ?: av.gson.toJSON(it)
                    av.networkLogger?.onMessageSent("com.privator.core_av", "publish")
                    av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
                    // The ack for publish is handled by RoomPropertiesAck, which takes the success
                    // and error callbacks.
                    emit("publish", payload, JSONObject(), RoomPropertiesAck(av, "publish", 60000L, this@RoomStreamController, success, this@RoomStreamController, error))
                }
            }
        }
    }


    /** Unpublish the currently streamed image/video
     * @param stream busy stream
     */
    internal fun unpublishStream(stream: Stream) {
        socket?.apply {
            val streamId = stream.streamId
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

        StreamUpdate(stream.streamId, StreamConfig(stream.isAudioMuted, stream.isVideoMuted, stream.isScreenshare)).let {

            socket?.apply {
                val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
                val payload = it as? String ?: av.gson.toJSON(it)
                av.networkLogger?.onMessageSent("com.privator.core_av", "streamUpdateConfig")
                av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
                // This emit has no ack, so there is no success or failure for the config update.
                emit("streamUpdateConfig", payload, JSONObject())
            }
        }
    }

    /** Sends the room token to join the room */
    internal fun sendToken() {
        socket?.apply {
            if (token == null) {
                notifyError("Object to Emit was null")
            } else {
                val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
                val payload = token as? String ?: av.gson.toJSON(token)
                av.networkLogger?.onMessageSent("com.privator.core_av", "token")
                av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
                // The ack for the token is handled by RoomPropertiesResponseAck.
                emit("token", payload, RoomPropertiesResponseAck(av, "token", payload, 60000L, this@RoomStreamController, this@RoomStreamController))
            }
        }
    }

    /** Sends the signaling with the handshake process
     * @param message the handshake message
     */
    internal fun sendSignalingMessage(message: LicodeHandshakeMessage?) {
        socket?.apply {
            // A null message throws instead of going through notifyError, so callers must handle
            // it. It only throws when the socket is non-null.
            if (message == null) throw Throwable("Object to Emit was null")
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV
            val payload = message as? String ?: av.gson.toJSON(message)
            av.networkLogger?.onMessageSent("com.privator.core_av", "signaling_message")
            av.networkLogger?.onMessageSent("com.privator.core_av", payload.toString())
            emit("signaling_message", payload, JSONObject())
        }
    }

    // ~ Externals #########################################################################################

    fun registerObserver(observer: RoomObserver) {
        observers.addObserver(observer)
    }

    fun unregisterObserver(observer: RoomObserver) {
        observers.removeObserver(observer)
    }

    /** Bridges the private handlers of this class to the socket listeners */
    companion object {
        /**
         * These extensions are declared inside the class, so the listener classes in this package
         * can reach the private handlers through them.
         */
        fun RoomStreamController.forwardRoomProperties(roomProperties: RoomProperties) {
            setRoomProperties(roomProperties)
        }

        fun RoomStreamController.forwardStreams(streams: ArrayList<PublishedStreamDescription>) {
            onStreamsUpdated(streams)
        }

        fun RoomStreamController.forwardError(msg: String) {
            notifyError(msg)
        }
    }

    private fun notifyError(errorMsg: String) {
        observers.onRoomDisconnected(errorMsg)
    }

    private fun onStreamsUpdated(streams: ArrayList<PublishedStreamDescription>) {
        // Stream updates that arrive while not CONNECTED are dropped.
        if (state != ConnectionState.CONNECTED) return
        // onConnected fires again on every stream update received while connected.
        observers.onConnected()
        roomProperties?.streams = streams
        // This requires room properties to have been received earlier. If roomProperties is still
        // null, the assignment above is skipped and this line throws.
        setRoomProperties(roomProperties!!)
    }

    private fun setRoomProperties(roomProperties: RoomProperties) {

        // The map is rebuilt on every call, so observers always get the full set of streams, not a
        // delta.
        val streamsMap = hashMapOf<String, Stream>()
        this.roomProperties = roomProperties

        // map is used only for its side effect. If streams is null, observers get an empty map.
        roomProperties.streams?.map {
            val stream = it.toStream()
            // Streams sharing an id collapse into one entry, and the last one in the list wins.
            streamsMap.put(stream.streamId, stream)
        }
        observers.onRoomConnected(roomProperties, streamsMap)
    }
}
