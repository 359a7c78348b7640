/*
 * Wraps a single Socket.IO client socket for a subclass and keeps a connection state and observer
 * notifications in step with socket events. The socket is built on first use from the subclass's
 * settings, with automatic reconnection every 2000 ms and the core's shared HTTP stack. connect
 * and disconnect drive the socket directly. Listeners added by registerListeners turn socket
 * events into onConnected, onReconnecting and onDisconnected, so registerListeners must run before
 * events can change state. Every incoming event is logged before it is handled, and conversion
 * failures go to SocketEventLogger.
 */
package app.av.connection

import com.badoo.mobile.util.WeakHandler
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.models.UserAgent
import com.google.gson.reflect.TypeToken
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import io.socket.engineio.client.Transport
import org.json.JSONObject
import java.util.TreeMap

abstract class AbstractSocketConnection<T : ConnectionObserver, F : ConnectionNotifier<T>>() : ObservableConnection<T, F> {
    /**
     * Construction throws if PrivatorCoreAV.getInstance() returns null, so the core must be
     * initialised before any connection object is created.
     */
    val coreAV = PrivatorCoreAV.getInstance()!! as PrivatorCoreAV

    abstract val port: Int
    abstract val namespace: String?
    abstract val path: String
    abstract val url: String

    private val className: String = javaClass.name
    /**
     * Moves DISCONNECTED to CONNECTING in connect, then to CONNECTED or RECONNECTING from socket
     * events, and back to DISCONNECTED from disconnect or a server-side drop.
     */
    var state: ConnectionState = ConnectionState.DISCONNECTED
    private var socket: Socket? = null

    /**
     * Built once on the first getSocket call; later calls, including those in disconnect after
     * close, return the same socket instance.
     */
    private val socketLazy = lazy {
        val options = IO.Options()
        options.reconnection = true
        options.reconnectionAttempts = port
        options.query = path
        options.path = namespace
        options.reconnectionDelay = 2000L
        options.callFactory = coreAV.httpStack
        options.webSocketFactory = coreAV.httpStack
        IO.socket(url, options)
    }

    /**
     * Sets DISCONNECTED directly without notifying observers, unlike onDisconnected, which lets a
     * later connect call pass its guard again.
     */
    override fun disconnect() {
        getSocket()?.close()
        coreAV.logger?.debug(8, message = "Request disconnection for ${getSocket()?.id()} on ${javaClass.name}")
        coreAV.networkLogger?.onDisconnected("com.privator.core_av")
        state = ConnectionState.DISCONNECTED
    }

    private var mainHandler: WeakHandler = coreAV.mainThread

    /**
     * Wraps the lambda in a Runnable and posts it to the core's main-thread WeakHandler instead of
     * running it on the calling socket thread.
     */
    fun runOnMainThread(block: () -> Unit) {
        mainHandler.post(BlockRunnable(block))
    }

    private class BlockRunnable(private val block: () -> Unit) : Runnable {
        override fun run() = block()
    }

    override fun connect() {
        // Repeated connect calls while connecting, connected or reconnecting return without
        // touching the socket.
        if (state != ConnectionState.DISCONNECTED) return
        state = ConnectionState.CONNECTING
        coreAV.networkLogger?.onConnected("com.privator.core_av", url)
        getSocket()?.connect()
        coreAV.logger?.debug(8, message = "Request connection for ${getSocket()?.id()} on ${javaClass.name}")
    }

    open fun onConnected() {
        // Guards against a second connect event notifying observers twice.
        if (state == ConnectionState.CONNECTED) return
        state = ConnectionState.CONNECTED
        coreAV.logger?.debug(8, className, "Connected with ${getSocket()?.id()}")
        observers.onConnected()
    }

    /**
     * Has no guard, so every call notifies observers even when the state is already DISCONNECTED.
     */
    open fun onDisconnected() {
        state = ConnectionState.DISCONNECTED
        observers.onDisconnected()
        coreAV.logger?.debug(8, className, "Disconnection occurred for ${getSocket()?.id()}")
    }

    /**
     * Falls back to the lazily built socket while the private socket field is null.
     */
    fun getSocket(): Socket? = socket ?: lazySocket()

    open fun registerListeners() {
        getSocket()?.run {
            on("reconnect_failed", ReconnectFailedListener("reconnect_failed", null, this@AbstractSocketConnection))
            on("connect", ConnectListener("connect", null, this@AbstractSocketConnection))
            on("reconnecting", ReconnectingListener("reconnecting", null, this@AbstractSocketConnection))
            on("disconnect", DisconnectListener("disconnect", null, this@AbstractSocketConnection))
            // Registered on the manager returned by io(), which emits "transport" for each new
            // transport it opens.
            io().on("transport", TransportListener.instance)
        }
    }

    open fun onReconnecting() {
        // Repeated reconnecting events during a single outage notify observers only once.
        if (state == ConnectionState.RECONNECTING) return
        state = ConnectionState.RECONNECTING
        observers.onReconnecting()
        coreAV.logger?.debug(8, className, "Reconnection occurring for ${getSocket()?.id()}")
    }

    private class DisconnectListener(
        private val eventName: String,
        private val callback: ((String) -> Unit)?,
        private val connection: AbstractSocketConnection<*, *>
    ) : Emitter.Listener {

        private class DisconnectTypeToken : TypeToken<ArrayList<String>>()

        override fun call(vararg args: Any) {
            try {
                val coreAV = PrivatorCoreAV.getInstance()!! as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))

                // A JSONObject first argument is parsed from its string form; otherwise the whole
                // args array is serialised. For example, args of ["io server disconnect"] become a
                // one-element list that matches the check below, while "io client disconnect"
                // leaves the state untouched.
                val response: List<String>? = (if (args.isEmpty()) null else {
                    coreAV.gson.fromJson<List<String>>((if (!args.isNullOrEmpty() && args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)), DisconnectTypeToken().type)
                })

                // Only a disconnection initiated by the server counts as a lost connection
                if (response?.contains("io server disconnect") == true)
                    connection.onDisconnected()

            } catch (t: Throwable) {
                SocketEventLogger.logError(eventName, t, null, args)
                callback?.invoke("Failed to convert response from server")
            }
        }
    }


    private class ReconnectingListener(
        private val eventName: String,
        private val callback: ((String) -> Unit)?,
        private val connection: AbstractSocketConnection<*, *>
    ) : Emitter.Listener {

        private class ReconnectingTypeToken : TypeToken<Any>()

        override fun call(vararg args: Any) {
            try {
                val coreAV = PrivatorCoreAV.getInstance()!! as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                if (args.isNotEmpty()) {
                    // The parsed result is discarded, but a conversion exception jumps to the
                    // catch block and skips onReconnecting.
                    coreAV.gson.fromJson<Any>((if (!args.isNullOrEmpty() && args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)), ReconnectingTypeToken().type)
                }
                connection.onReconnecting()
            } catch (t: Throwable) {
                SocketEventLogger.logError(eventName, t, null, args)
                callback?.invoke("Failed to convert response from server")
            }
        }
    }

    private class ConnectListener(
        private val eventName: String,
        private val callback: ((String) -> Unit)?,
        private val connection: AbstractSocketConnection<*, *>
    ) : Emitter.Listener {

        private class ConnectTypeToken : TypeToken<Any>()

        override fun call(vararg args: Any) {
            try {
                val coreAV = PrivatorCoreAV.getInstance()!! as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                if (args.isNotEmpty()) {
                    // If the conversion throws, onConnected is not called, so state stays
                    // CONNECTING.
                    coreAV.gson.fromJson<Any>((if (!args.isNullOrEmpty() && args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)), ConnectTypeToken().type)
                }
                connection.onConnected()
            } catch (t: Throwable) {
                SocketEventLogger.logError(eventName, t, null, args)
                callback?.invoke("Failed to convert response from server")
            }
        }
    }

    private class ReconnectFailedListener(
        private val eventName: String,
        private val callback: ((String) -> Unit)?,
        private val connection: AbstractSocketConnection<*, *>
    ) : Emitter.Listener {

        private class ReconnectFailedTypeToken : TypeToken<Any>()

        override fun call(vararg args: Any) {
            try {
                val coreAV = PrivatorCoreAV.getInstance()!! as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                if (args.isNotEmpty()) {
                    coreAV.gson.fromJson<Any>((if (!args.isNullOrEmpty() && args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)), ReconnectFailedTypeToken().type)
                }
                // Treats the end of all reconnection attempts as a disconnection and notifies
                // observers.
                connection.onDisconnected()
            } catch (t: Throwable) {
                SocketEventLogger.logError(eventName, t, null, args)
                callback?.invoke("Failed to convert response from server")
            }
        }
    }

    private fun lazySocket() = socketLazy.value

    // Hooks every new transport so that its requests carry the SDK's User-Agent header
    private class TransportListener : Emitter.Listener {

        companion object {
            /**
             * One shared instance serves every connection, since the listener keeps no
             * per-connection state.
             */
            val instance: Emitter.Listener = TransportListener()
        }

        /**
         * Assumes the first argument is the new Transport and attaches the header hook before the
         * transport sends requests.
         */
        override fun call(vararg args: Any) {
            (args[0] as Transport).on("requestHeaders", RequestHeadersListener.instance)
        }

        private class RequestHeadersListener : Emitter.Listener {
            companion object {
                val instance: Emitter.Listener = RequestHeadersListener()
            }

            /**
             * The first argument is the mutable header map for the outgoing request, so writing to
             * it changes the headers sent.
             */
            override fun call(vararg args: Any) {
                @Suppress("UNCHECKED_CAST")
                (args[0] as (TreeMap<String, List<String>>)).put("User-Agent", listOf(UserAgent.toString()))
            }
        }

    }
}
