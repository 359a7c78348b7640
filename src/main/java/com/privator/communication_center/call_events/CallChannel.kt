/*
 * Listens on a call host's socket for call events and turns each one into a CallObserver2
 * callback. The constructor builds the observer collection as a dynamic proxy and then registers
 * one listener per event name on top of the base channel's listeners. Every listener follows the
 * same path: it logs the event name and raw arguments, rejects an empty payload, decodes it with
 * Gson and calls the matching method on the proxy. Failures are logged through EventHelper and,
 * where an onError callback was supplied, passed on as a ResponseError. Observers are added and
 * removed through the same proxy that receives these calls.
 */
package com.privator.communication_center.call_events

import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.observer.BaseObserverCollection
import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.channel.BaseChannel
import com.privator.communication_center.channel.ChannelStatus
import com.privator.communication_center.channel.EventHelper
import com.privator.communication_center.channel.UserChannel
import com.privator.communication_center.networking.models.CallHost
import com.privator.communication_center.networking.models.CallToken
import com.privator.communication_center.networking.models.CallUser
import com.privator.communication_center.networking.models.ResponseError
import com.privator.core_av.room.RoomToken
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Proxy
import java.util.concurrent.Executors
import org.json.JSONObject

internal class CallChannel(val host: CallHost) :
        BaseChannel<CallObserver2, CallObserverCollection>(),
        UserChannel {

    /**
     * The host's url, path and token are copied once at construction, so later changes to host are
     * not seen.
     */
    override val url: String = host.url
    override val path: String = host.path
    /**
     * The host token is sent as a "token=" key/value pair, so BaseChannel never receives the raw
     * token alone.
     */
    override val token: String = "token=${host.token}"
    /**
     * Fixed reconnection settings for BaseChannel: 14 attempts, delay starting at 1000 with a cap
     * of 5000, and factor 0.5.
     */
    override val reconnectionAttempts: Int = 14
    override val reconnectionDelay: Long = 1000
    override val reconnectionDelayMax: Long = 5000
    override val reconnectionFactor: Double = 0.5
    override val isReconnectionEnabled: Boolean = true

    /**
     * This is assigned in init before registerSocketListeners runs, because the listeners and the
     * token error callback both call methods on it.
     */
    final override var observerCollection: CallObserverCollection

    init {
        // The handler is bound to the main looper and, together with the single-thread executor,
        // is handed to BaseObserverCollection.
        val handler = WeakHandler(Looper.getMainLooper())
        val service = Executors.newSingleThreadExecutor()
        // The proxy implements CallObserverCollection, so every method call on it, including add,
        // remove and the observer callbacks, goes to the BaseObserverCollection invocation
        // handler.
        observerCollection =
            service?.let {
                Proxy.newProxyInstance(
                                CallObserverCollection::class.java.classLoader,
                                arrayOf(CallObserverCollection::class.java),
                                BaseObserverCollection<CallObserver2>(handler, it)
                        ) as CallObserverCollection
                    }
                    ?: Proxy.newProxyInstance(
                            CallObserverCollection::class.java.classLoader,
                            arrayOf(CallObserverCollection::class.java),
                            BaseObserverCollection<CallObserver2>(handler)
                    )
                            as CallObserverCollection
        // This runs last so that observerCollection is already set when a socket event can fire.
        registerSocketListeners()
    }

    /**
     * Handles the room token reply. It is the only listener that moves the channel to CONNECTED.
     */
    class TokenReceivedListener(
        private val eventName: String,
        private val onError: ((ResponseError) -> Unit)? = null,
        private val channel: CallChannel
    ) : io.socket.emitter.Emitter.Listener {
        /**
         * This subclass keeps the CallToken generic type at runtime so that Gson can decode into
         * it.
         */
        class CallTokenTypeToken : TypeToken<CallToken>()

        override fun call(vararg args: Any) {
            try {
                // If the instance is null or is not a CommunicationCenter, the throw is caught
                // below and reported as the generic "100" client_error.
                val commCenter = CommunicationCenter.instance!! as CommunicationCenter
                commCenter
                    .networkLogger
                    ?.onMessageReceived("com.privator.communication_center", eventName)
                // The whole argument array is logged as JSON, not only the first argument.
                commCenter
                    .networkLogger
                    ?.onMessageReceived(
                        "com.privator.communication_center",
                        commCenter.gson.toJson(args)
                    )
                // An empty payload becomes a "500" server_error. Because it is already a
                // ResponseError, the catch block passes it to onError unchanged.
                if (args.isEmpty()) throw ResponseError(
                    code = "500",
                    reason = "server_error",
                    message = "Response - Server unexpectedly nullable arguments received"
                )
                // A JSONObject first argument gives its own JSON text. Otherwise the whole
                // argument array is serialized, so a payload of one string "abc" becomes the JSON
                // array ["abc"].
                val reply = when {
                    args[0] is JSONObject -> args[0].toString()
                    else -> commCenter.gson.toJson(args)
                }
                // Decoding errors end up in the catch block as the "100" client_error.
                val data: CallToken = commCenter.gson
                    .fromJson<CallToken>(
                        reply,
                        CallTokenTypeToken().type
                    )
                // The status changes only after a successful decode, so a malformed token leaves
                // it as it was.
                channel.status = ChannelStatus.CONNECTED
                channel.observerCollection.onCallCreated(RoomToken(data.token))
            } catch (e: Throwable) {
                EventHelper.logEventError(eventName, e, null, args)
                // A ResponseError is forwarded unchanged, and any other Throwable is replaced with
                // a "100" client_error. When onError is null, the failure is only logged.
                onError?.invoke(
                    e as? ResponseError
                        ?: ResponseError(
                            code = "100",
                            reason = "client_error",
                            message = "Response parsing failed"
                        )
                )
            }
        }
    }

    class ConnectedUsersListener(
        private val eventName: String,
        private val onError: ((ResponseError) -> Unit)? = null,
        private val channel: CallChannel
    ) : io.socket.emitter.Emitter.Listener {
        /**
         * The reply is a JSON object keyed by string, with a CallUser as each value.
         */
        class ConnectedUsersTypeToken : TypeToken<Map<String, CallUser>>()

        override fun call(vararg args: Any) {
            try {
                val commCenter = CommunicationCenter.instance!! as CommunicationCenter
                commCenter
                    .networkLogger
                    ?.onMessageReceived("com.privator.communication_center", eventName)
                commCenter
                    .networkLogger
                    ?.onMessageReceived(
                        "com.privator.communication_center",
                        commCenter.gson.toJson(args)
                    )
                if (args.isEmpty()) throw ResponseError(
                    code = "500",
                    reason = "server_error",
                    message = "Response - Server unexpectedly nullable arguments received"
                )
                val reply = when {
                    args[0] is JSONObject -> args[0].toString()
                    else -> commCenter.gson.toJson(args)
                }
                val data: Map<String, CallUser> = commCenter.gson.fromJson<Map<String, CallUser>>(
                    reply,
                    ConnectedUsersTypeToken().type
                )

                // Each key is passed as a user alias, with one onCallUserConnection call per
                // entry. An empty object triggers no callbacks.
                data.forEach {
                    it.key.also { id ->
                        channel.observerCollection.onCallUserConnection(id)
                    }
                }
            } catch (e: Throwable) {
                EventHelper.logEventError(eventName, e, null, args)
                onError?.invoke(
                    e as? ResponseError
                        ?: ResponseError(
                            code = "100",
                            reason = "client_error",
                            message = "Response parsing failed"
                        )
                )
            }
        }
    }

    class UserConnectionListener(
        private val eventName: String,
        private val onError: ((ResponseError) -> Unit)? = null,
        private val channel: CallChannel
    ) : io.socket.emitter.Emitter.Listener {
        class UserConnectionTypeToken : TypeToken<CallUser>()

        override fun call(vararg args: Any) {
            try {
                val commCenter = CommunicationCenter.instance!! as CommunicationCenter
                commCenter
                    .networkLogger
                    ?.onMessageReceived("com.privator.communication_center", eventName)
                commCenter
                    .networkLogger
                    ?.onMessageReceived(
                        "com.privator.communication_center",
                        commCenter.gson.toJson(args)
                    )
                if (args.isEmpty()) throw ResponseError(
                    code = "500",
                    reason = "server_error",
                    message = "Response - Server unexpectedly nullable arguments received"
                )
                val reply = when {
                    args[0] is JSONObject -> args[0].toString()
                    else -> commCenter.gson.toJson(args)
                }
                val data: CallUser = commCenter.gson.fromJson<CallUser>(
                    reply,
                    UserConnectionTypeToken().type
                )
                // The alias comes from the nested userInfo, so a payload without userInfo fails
                // here and goes to the catch block.
                channel.observerCollection.onCallUserConnection(data.userInfo.alias)
            } catch (e: Throwable) {
                EventHelper.logEventError(eventName, e, null, args)
                onError?.invoke(
                    e as? ResponseError
                        ?: ResponseError(
                            code = "100",
                            reason = "client_error",
                            message = "Response parsing failed"
                        )
                )
            }
        }
    }

    class UserDisconnectionListener(
        private val eventName: String,
        private val onError: ((ResponseError) -> Unit)? = null,
        private val channel: CallChannel
    ) : io.socket.emitter.Emitter.Listener {
        class UserDisconnectionTypeToken : TypeToken<CallUser>()

        override fun call(vararg args: Any) {
            try {
                val commCenter = CommunicationCenter.instance!! as CommunicationCenter
                commCenter
                    .networkLogger
                    ?.onMessageReceived("com.privator.communication_center", eventName)
                commCenter
                    .networkLogger
                    ?.onMessageReceived(
                        "com.privator.communication_center",
                        commCenter.gson.toJson(args)
                    )
                if (args.isEmpty()) throw ResponseError(
                    code = "500",
                    reason = "server_error",
                    message = "Response - Server unexpectedly nullable arguments received"
                )
                val reply = when {
                    args[0] is JSONObject -> args[0].toString()
                    else -> commCenter.gson.toJson(args)
                }
                val data: CallUser = commCenter.gson.fromJson<CallUser>(
                    reply,
                    UserDisconnectionTypeToken().type
                )
                // Mirrors the connection listener, but reports the alias through
                // onCallUserDisconnection.
                channel.observerCollection.onCallUserDisconnection(data.userInfo.alias)
            } catch (e: Throwable) {
                EventHelper.logEventError(eventName, e, null, args)
                onError?.invoke(
                    e as? ResponseError
                        ?: ResponseError(
                            code = "100",
                            reason = "client_error",
                            message = "Response parsing failed"
                        )
                )
            }
        }
    }

    class MultipleSocketListener(
        private val eventName: String,
        private val onError: ((ResponseError) -> Unit)? = null,
        private val channel: CallChannel
    ) : io.socket.emitter.Emitter.Listener {
        /**
         * Decoding to Any accepts any well-formed JSON. Only syntactically invalid text throws.
         */
        class MultipleSocketTypeToken : TypeToken<Any>()

        override fun call(vararg args: Any) {
            try {
                val commCenter = CommunicationCenter.instance!! as CommunicationCenter
                commCenter
                    .networkLogger
                    ?.onMessageReceived("com.privator.communication_center", eventName)
                commCenter
                    .networkLogger
                    ?.onMessageReceived(
                        "com.privator.communication_center",
                        commCenter.gson.toJson(args)
                    )
                // The payload is parsed only to validate it; the error is reported either way
                if (args.isNotEmpty()) {
                    val reply = when {
                        args[0] is JSONObject -> args[0].toString()
                        else -> commCenter.gson.toJson(args)
                    }
                    // If this throws, the onCallError below is skipped and only the catch path
                    // runs. An empty payload skips decoding and goes straight to the error
                    // callback.
                    commCenter.gson.fromJson<Any>(
                        reply,
                        MultipleSocketTypeToken().type
                    )
                }
                // Observers receive a fixed message whatever the payload contains.
                channel.observerCollection.onCallError(exception = CallException2("This user is already in a call!"))
            } catch (e: Throwable) {
                EventHelper.logEventError(eventName, e, null, args)
                onError?.invoke(
                    e as? ResponseError
                        ?: ResponseError(
                            code = "100",
                            reason = "client_error",
                            message = "Response parsing failed"
                        )
                )
            }
        }
    }

    override fun registerSocketListeners() {
        // The base channel's listeners are registered first, and the five call events are added
        // after them.
        super.registerSocketListeners()

        // When socket is null, no call listeners are registered.
        socket?.apply {
            // This is the only registration with an onError. The ResponseError message, or a
            // fallback when it is null, is turned into a CallException2 for observers. For
            // example, an empty payload delivers "Response - Server unexpectedly nullable
            // arguments received".
            on(
                CallEventNames.TOKEN_RECEIVED,
                TokenReceivedListener(
                    CallEventNames.TOKEN_RECEIVED, { it ->
                        observerCollection.onCallError(
                            CallException2(
                                message = it.message ?: "failed to get call token"
                            )
                        )
                    },
                    channel = this@CallChannel
                )
            )
            // The remaining four listeners have no onError, so their failures are only logged.
            on(
                CallEventNames.ROOM_CONNECTED_USERS,
                ConnectedUsersListener(
                    CallEventNames.ROOM_CONNECTED_USERS,
                    channel = this@CallChannel
                )
            )
            on(
                CallEventNames.ROOM_USER_CONNECTION,
                UserConnectionListener(
                    CallEventNames.ROOM_USER_CONNECTION,
                    channel = this@CallChannel
                )
            )
            on(
                CallEventNames.ROOM_USER_DISCONNECTION,
                UserDisconnectionListener(
                    CallEventNames.ROOM_USER_DISCONNECTION,
                    channel = this@CallChannel
                )
            )
            on(
                CallEventNames.ERROR_SOCKET_MULTIPLE,
                MultipleSocketListener(
                    CallEventNames.ERROR_SOCKET_MULTIPLE,
                    channel = this@CallChannel
                )
            )
        }
    }

    /**
     * Registration goes through the proxy, so it passes through the same invocation handler as the
     * event callbacks.
     */
    override fun addObserver(observer: CallObserver2) {
        observerCollection.add(observer)
    }

    override fun removeObserver(observer: CallObserver2) {
        observerCollection.remove(observer)
    }
}
