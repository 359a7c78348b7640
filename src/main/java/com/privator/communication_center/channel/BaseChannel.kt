/*
 * Wraps one socket.io socket per channel and keeps a ChannelStatus in step with it. Subclasses
 * supply the URL, token, path and reconnection settings, which createSocket reads when the socket
 * is first used. connect, disconnect and reconnect change the status from the caller's side. The
 * four listeners added by registerSocketListeners turn socket events into onConnected,
 * onReconnecting and onDisconnected, which change it from the socket's side and notify
 * observerCollection. Those listeners must be registered before connecting, or early events are
 * missed, and subscribeEvents forwards named server events to observers as CustomEvent objects.
 */
package com.privator.communication_center.channel

import com.badoo.mobile.util.WeakHandler
import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.channel.EventHelper.logEventError
import com.privator.communication_center.networking.models.ResponseError
import com.privator.communication_center.utils.runOnMainThread as runOnUiThread
import com.google.gson.reflect.TypeToken
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import io.socket.thread.EventThread
import org.json.JSONObject

/**
 * Base channel
 */
internal abstract class BaseChannel<T : ChannelObserver, F : ChannelObservable<T>> : Channel<T, F> {
    /**
     * Reads return the assigned socket if there is one, otherwise the lazily built one, so
     * assigning null falls back to lazySocket rather than leaving the channel without a socket.
     */
    var socket: Socket? = null
        get() = field ?: lazySocket
    /**
     * The !! and cast run at construction, so a channel cannot be created before a
     * CommunicationCenter instance exists; it would throw instead.
     */
    private val communicationCenter: CommunicationCenter = CommunicationCenter.getInstance()!! as CommunicationCenter
    private var mainThread: WeakHandler = communicationCenter.mainThread
    override var status: ChannelStatus = ChannelStatus.DISCONNECTED
    /**
     * Runtime class name of the concrete subclass, used as the log tag in the socket callbacks.
     */
    private val className = javaClass.name
    /**
     * Built on first read of socket, which calls the abstract settings, so subclasses must have
     * them ready by then.
     */
    private val lazySocket: Socket by lazy { createSocket() }

    abstract val url: String
    abstract val token: String?
    abstract val path: String?
    abstract val reconnectionDelay: Long
    abstract val reconnectionDelayMax: Long
    abstract val reconnectionFactor: Double
    abstract val reconnectionAttempts: Int
    abstract val isReconnectionEnabled: Boolean

    /**
     * Create a socket
     *
     * @return [Socket]
     */
    private fun createSocket(): Socket = IO.Options().apply {
        // Follows isReconnectionEnabled; the attempt count and delays below only matter when this
        // is true.
        reconnection = isReconnectionEnabled
        reconnectionAttempts = this@BaseChannel.reconnectionAttempts
        path = this@BaseChannel.path
        // The token is passed as the raw query string; a null token means no query is added.
        query = token
        reconnectionDelay = this@BaseChannel.reconnectionDelay
        reconnectionDelayMax = this@BaseChannel.reconnectionDelayMax
        randomizationFactor = this@BaseChannel.reconnectionFactor
        // The same httpStack object serves both as the HTTP polling call factory and as the
        // WebSocket factory, so it must implement both.
        callFactory = communicationCenter.httpStack
        webSocketFactory = communicationCenter.httpStack
    }.let { IO.socket(url, it) }

    /**
     * Connect to the channels
     */
    override fun connect() {
        // Drops any current connection first, so connect always starts a fresh handshake, even
        // when already connected.
        socket?.disconnect()
        // Queued after the disconnect, so its disconnect event is handled first and the following
        // connect event passes the check in onConnected.
        EventThread.exec { status = ChannelStatus.CONNECTING }
        socket?.connect()
    }

    /**
     * Disconnect the channel
     */
    override fun disconnect() {
        // Set before the socket disconnects, so the resulting disconnect event finds DISCONNECTED
        // in onDisconnected and returns early; observers are notified only once, on the next
        // lines.
        status = ChannelStatus.DISCONNECTED
        socket?.disconnect()
        communicationCenter.logger?.debug(256, message = "Request disconnection for ${socket?.id()} on ${javaClass.name}")
        observerCollection.onChannelDisconnected(this)
        communicationCenter.networkLogger?.onDisconnected("com.privator.communication_center")
    }

    /**
     * Reconnect the channel if it is disconnected
     */
    override fun reconnect() {
        // Only a disconnected channel restarts; from CONNECTING, RECONNECTING or CONNECTED this is
        // a no-op. Unlike connect, there is no prior disconnect.
        if (status != ChannelStatus.DISCONNECTED) return
        status = ChannelStatus.CONNECTING
        socket?.connect()
        communicationCenter.logger?.debug(256, message = "Request connection for ${socket?.id()} on ${javaClass.name}")
    }

    /**
     * This method will be invoked when a channel is connected
     */
    open fun onConnected() {
        // A connect event that arrives after disconnect() set DISCONNECTED is ignored, so a late
        // handshake cannot flip the channel back to CONNECTED.
        if (status != ChannelStatus.CONNECTING && status != ChannelStatus.RECONNECTING) return
        status = ChannelStatus.CONNECTED
        communicationCenter.logger?.debug(256, className, "Connected with ${socket?.id()}")
        communicationCenter.networkLogger?.onConnected("com.privator.communication_center", url)
    }

    /**
     * Register socket connection listeners
     */
    open fun registerSocketListeners() {
        // Each listener gets a null onError, so a parse failure inside a listener is only logged.
        socket?.also {
            it.on("reconnect_failed", ReconnectFailedListener("reconnect_failed", null, this))
            it.on("connect", ConnectedListener("connect", null, this))
            it.on("reconnecting", ReconnectingListener("reconnecting", null, this))
            it.on("disconnect", DisconnectedListener("disconnect", null, this))
        }
    }

    /**
     * Handles the reconnect_failed event of the socket. Notifies the status change
     */
    protected class ReconnectFailedListener<T : ChannelObserver, F : ChannelObservable<T>>(
        private val eventName: String,
        private val onError: ((ResponseError) -> Unit)?,
        private val channel: BaseChannel<T, F>
    ) : Emitter.Listener {
        /**
         * Parses into Gson's generic types, since only the success of parsing matters here.
         */
        class ReconnectFailedTypeToken : TypeToken<Any>()

        override fun call(vararg args: Any?) {
            try {
                val communicationCenter = CommunicationCenter.getInstance()!! as CommunicationCenter
                communicationCenter.networkLogger?.onMessageReceived("com.privator.communication_center", eventName)
                communicationCenter.networkLogger?.onMessageReceived("com.privator.communication_center", communicationCenter.gson.toJson(args))
                // The parsed value is discarded; a parse failure jumps to the catch block and
                // skips onDisconnected. A JSONObject argument is parsed from its own JSON text,
                // any other arguments as the whole args array.
                if (!args.isEmpty()) communicationCenter.gson.fromJson<Any>(if (args[0] is JSONObject) args[0].toString() else communicationCenter.gson.toJson(args), ReconnectFailedTypeToken().getType())
                // Exhausted reconnection attempts are reported with the User_Disconnect reason, so
                // observers are notified (only IO_Client_Disconnect is kept silent).
                channel.onDisconnected(com.privator.communication_center.channel.BaseChannel.User_Disconnect)
            } catch (t: Throwable) {
                logEventError(eventName, t, null, args)
                // A thrown ResponseError is passed on as is; any other Throwable becomes a generic
                // client_error with code 100.
                onError?.invoke(t as? ResponseError ?: ResponseError("100", "client_error", "Response parsing failed"))
            }
        }
    }

    /**
     * Handles the connect event of the socket. Notifies the status change
     */
    protected class ConnectedListener<T : ChannelObserver, F : ChannelObservable<T>>(
        private val eventName: String,
        private val onError: ((ResponseError) -> Unit)?,
        private val channel: BaseChannel<T, F>
    ) : Emitter.Listener {

        class ConnectedTypeToken : TypeToken<Any>()

        override fun call(vararg args: Any?) {
            try {
                val communicationCenter = CommunicationCenter.getInstance()!! as CommunicationCenter
                communicationCenter.networkLogger?.onMessageReceived("com.privator.communication_center", eventName)
                communicationCenter.networkLogger?.onMessageReceived("com.privator.communication_center", communicationCenter.gson.toJson(args))
                // As in the other listeners, only a successful parse lets onConnected run; the
                // value is not kept.
                if (!args.isEmpty()) communicationCenter.gson.fromJson<Any>(if (args[0] is JSONObject) args[0].toString() else communicationCenter.gson.toJson(args), ConnectedTypeToken().getType())
                channel.onConnected()
            } catch (t: Throwable) {
                logEventError(eventName, t, null, args)
                onError?.invoke(t as? ResponseError ?: ResponseError("100", "client_error", "Response parsing failed"))
            }
        }
    }

    /**
     * Handles the reconnecting event of the socket. Notifies the status change
     */
    protected class ReconnectingListener<T : ChannelObserver, F : ChannelObservable<T>>(
        private val eventName: String,
        private val onError: ((ResponseError) -> Unit)?,
        private val channel: BaseChannel<T, F>
    ) : Emitter.Listener {

        class ReconnectingTypeToken : TypeToken<Any>()

        override fun call(vararg args: Any?) {
            try {
                val communicationCenter = CommunicationCenter.getInstance()!! as CommunicationCenter
                communicationCenter.networkLogger?.onMessageReceived("com.privator.communication_center", eventName)
                communicationCenter.networkLogger?.onMessageReceived("com.privator.communication_center", communicationCenter.gson.toJson(args))
                // A parse failure here leaves the status unchanged and observers unnotified.
                if (!args.isEmpty()) communicationCenter.gson.fromJson<Any>(if (args[0] is JSONObject) args[0].toString() else communicationCenter.gson.toJson(args), ReconnectingTypeToken().getType())
                channel.onReconnecting()
            } catch (t: Throwable) {
                logEventError(eventName, t, null, args)
                onError?.invoke(t as? ResponseError ?: ResponseError("100", "client_error", "Response parsing failed"))
            }
        }
    }

    /**
     * Handles the disconnect event of the socket. Notifies the status change
     */
    protected class DisconnectedListener<T : ChannelObserver, F : ChannelObservable<T>>(
        private val eventName: String,
        private val onError: ((ResponseError) -> Unit)?,
        private val channel: BaseChannel<T, F>
    ) : Emitter.Listener {
        class StringListTypeToken : TypeToken<ArrayList<String>>()

        override fun call(vararg args: Any?) {
            try {
                val communicationCenter = CommunicationCenter.getInstance()!! as CommunicationCenter
                communicationCenter.networkLogger?.onMessageReceived("com.privator.communication_center", eventName)
                communicationCenter.networkLogger?.onMessageReceived("com.privator.communication_center", communicationCenter.gson.toJson(args))
                // The args array is serialized to JSON and read back as a string list. Example:
                // args = ["io server disconnect"] gives ["io server disconnect"], the check below
                // matches and observers are told. With args = ["transport close"],
                // IO_Client_Disconnect is chosen instead. Empty args give null, which also picks
                // the client reason.
                val reasons = (if (args.isEmpty()) null else communicationCenter.gson.fromJson<Any>(if (args[0] is JSONObject) args[0].toString() else communicationCenter.gson.toJson(args), StringListTypeToken().getType())) as ArrayList<*>?
                if (reasons?.contains("io server disconnect") == true) channel.onDisconnected(com.privator.communication_center.channel.BaseChannel.IO_Server_Disconnect) else channel.onDisconnected(com.privator.communication_center.channel.BaseChannel.IO_Client_Disconnect)
            } catch (t: Throwable) {
                logEventError(eventName, t, null, args)
                onError?.invoke(t as? ResponseError ?: ResponseError("100", "client_error", "Response parsing failed"))
            }
        }
    }

    /**
     * This method will be invoked when channels is reconnecting
     */
    open fun onReconnecting() {
        val newStatus = ChannelStatus.RECONNECTING
        // The socket emits reconnecting for every attempt; this guard notifies observers only on
        // the first of a run of attempts.
        if (status == newStatus) return
        status = newStatus
        observerCollection.onChannelReconnecting(this)
        communicationCenter.logger?.debug(256, className, "Reconnection occurring for ${socket?.id()}")
    }

    /**
     * This method will be invoked when channels is disconnected
     */
    open fun onDisconnected(reason: String) {
        val newStatus = ChannelStatus.DISCONNECTED
        // Repeated disconnect events, or the one following disconnect(), stop here without a
        // second notification.
        if (status == newStatus) return
        status = newStatus
        // A client-side disconnect updates the status but tells no observer and logs nothing;
        // disconnect() does its own notifying. Server and reconnect-failed reasons continue to the
        // notifications.
        if (reason == IO_Client_Disconnect) return
        observerCollection.onChannelDisconnected(this)
        communicationCenter.logger?.debug(256, className, "Disconnection occurred for ${socket?.id()} with reason = $reason")
        communicationCenter.networkLogger?.onDisconnected("com.privator.communication_center")
    }

    /**
     * The utility is imported under the alias runOnUiThread so this method can keep the same name
     * without calling itself.
     */
    fun runOnMainThread(block: () -> Unit) {
        runOnUiThread { block() }
    }

    /**
     * Subscribe to a list of events
     *
     * @param eventNames events to subscribe
     */
    override fun subscribeEvents(eventNames: List<String>) {
        // Each name gets its own listener; subscribing the same name twice registers two listeners
        // and delivers the event twice.
        eventNames.forEach { eventName -> socket?.on(eventName, CustomEventListener(eventName, this)) }
    }

    /**
     * Send an event to channels
     *
     * @param customEvent custom event to forward
     */
    override fun sendCustomEvent(customEvent: CustomEvent) {
        // The whole data value goes out as the single argument of the emitted event.
        socket?.emit(customEvent.eventName, customEvent.data)
    }

    private class CustomEventListener<T : ChannelObserver, F : ChannelObservable<T>>(private val eventName: String, private val channel: BaseChannel<T, F>) : Emitter.Listener {

        /**
         * The raw socket arguments are forwarded unparsed, on the thread that delivered the event;
         * nothing here switches to the main thread.
         */
        override fun call(vararg args: Any?) {
            channel.observerCollection.onEventReceived(CustomEvent(eventName, args))
        }

    }

    companion object {
        /**
         * The first two strings are matched against reasons the socket reports, and
         * User_Disconnect is the reason ReconnectFailedListener passes in.
         */
        const val IO_Server_Disconnect = "io server disconnect"
        const val IO_Client_Disconnect = "io client disconnect"
        const val User_Disconnect = "user disconnect"
    }
}
