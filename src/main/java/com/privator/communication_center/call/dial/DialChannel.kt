package com.privator.communication_center.call.dial

import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallOptions
import com.privator.communication_center.call.participant.BaseCallParticipants
import com.privator.communication_center.call_client.User
import com.privator.communication_center.channel.BaseChannel
import com.privator.communication_center.channel.CallsChannel
import com.privator.communication_center.channel.ChannelStatus
import com.privator.communication_center.channel.SocketAuthenticator
import com.privator.communication_center.channel.emitObject
import com.privator.communication_center.channel.waitForResponse
import com.privator.communication_center.networking.models.ActiveCall
import com.privator.communication_center.networking.models.CallHost
import com.privator.communication_center.networking.models.CallOptionResponse
import com.privator.communication_center.networking.models.DeclineCallRequest
import com.privator.communication_center.networking.models.DeclineCallResponse
import com.privator.communication_center.networking.models.DialActionRequest
import com.privator.communication_center.networking.models.DialActionResponse
import com.privator.communication_center.networking.models.DialCallRequest
import com.privator.communication_center.networking.models.DialCallResponse
import com.privator.communication_center.networking.models.JoinCallRequest
import com.privator.communication_center.networking.models.Request
import com.privator.communication_center.networking.models.RequestHeader
import com.privator.communication_center.networking.models.RoomRequest
import com.privator.communication_center.networking.models.RoomResponse
import com.privator.communication_center.networking.models.StopDialRequest
import com.privator.communication_center.networking.models.StopDialResponse
import com.privator.communication_center.utils.extensions.toJSON
import com.privator.communication_center.utils.observerCollection
import io.socket.client.Ack
import org.json.JSONObject

/**
 * The user's channel to the Privator server (the environment's socket): it authenticates the user, carries the
 * room:* dial requests with their acks and turns the server's pushes into [CallEventListener] and
 * [IncomingCallListener] calls.
 */
internal class DialChannel(private val center: CommunicationCenter, user: User) :
    BaseChannel<CallEventListener, CallEventObservers>(), CallsChannel {

    override val url: String = center.environment!!.url
    override val path: String = center.environment!!.path
    override val token: String = center.environment!!.query
    override val reconnectionAttempts: Int = 14
    override val reconnectionDelay: Long = 1000
    override val reconnectionDelayMax: Long = 5000
    override val reconnectionFactor: Double = 0.5
    override val isReconnectionEnabled: Boolean = true

    override var observerCollection: CallEventObservers = observerCollection()
    private val incomingCallObservers: IncomingCallObservers = observerCollection()
    private val authenticator = SocketAuthenticator(center.app_id, user, this)

    init {
        registerSocketListeners()
    }

    override fun registerSocketListeners() {
        super.registerSocketListeners()
        socket?.apply {
            on(RoomEvents.ACTIVE_CALLS, DialCallListener(RoomEvents.ACTIVE_CALLS, this@DialChannel))
            on(RoomEvents.PARTICIPANT_STATUS_CHANGED, ParticipantStatusListener(RoomEvents.PARTICIPANT_STATUS_CHANGED, this@DialChannel))
            on(RoomEvents.VIDEO_UPGRADED, VideoUpgradeListener(RoomEvents.VIDEO_UPGRADED, this@DialChannel))
            waitForResponse<DialCallResponse>(RoomEvents.DIAL_INCOMING) {
                incomingCallObservers.onIncomingCall(it.roomAlias!!, it.options!!, it.participants!!)
            }
            waitForResponse<RoomResponse>(RoomEvents.DIAL_ANSWERED) { observerCollection.onCallAnswered(it.roomAlias, it.userAlias) }
            waitForResponse<DeclineCallResponse>(RoomEvents.DIAL_DECLINED) {
                observerCollection.onCallDeclined(it.roomAlias, it.userAlias, it.reason ?: Call.DeclineReason.UNKNOWN)
            }
            waitForResponse<StopDialResponse>(RoomEvents.DIAL_STOPPED) { ended(it) }
            waitForResponse<StopDialResponse>(RoomEvents.ROOM_DELETED) { ended(it) }
        }
    }

    private fun ended(response: StopDialResponse) =
        observerCollection.onCallEnded(response.roomAlias, response.userAlias ?: "", response.reason ?: Call.EndReason.UNKNOWN)

    /**
     * Once connected (or connected again) the user authenticates; the server then sends the active calls, and
     * with them the channel counts as connected (DialCallListener).
     */
    override fun onConnected() {
        val connecting = status == ChannelStatus.CONNECTING || status == ChannelStatus.RECONNECTING
        super.onConnected()
        if (connecting) authenticator.authenticate(
            { observerCollection.onUserAuthenticated(it) },
            { observerCollection.onUserAuthenticationError(CallFailureException(" Authentication Error: ${it.message ?: it.reason}")) }
        )
    }

    /** Emits [body] in a request envelope under [event], with the ack that [ack] makes for the request. */
    private fun emit(event: String, body: Any, ack: (JSONObject) -> Ack) {
        val request = center.gson.toJSON(Request(RequestHeader(RoomEvents.PROTOCOL_VERSION), body))
        center.networkLogger?.onMessageSent("com.privator.communication_center", event)
        center.networkLogger?.onMessageSent("com.privator.communication_center", request.toString())
        socket?.emit(event, request, ack(request))
    }

    override fun addObserver(observer: CallEventListener) = observerCollection.add(observer)

    override fun removeObserver(observer: CallEventListener) = observerCollection.remove(observer)

    override fun addCallObserver(observer: IncomingCallListener) = incomingCallObservers.add(observer)

    override fun fetchCallHostWithError(callID: String, success: ((String) -> Unit)?, error: ((String) -> Unit)?) =
        emit(RoomEvents.DIAL_ANSWER, DialActionRequest(callID)) {
            DialActionCallback(center, RoomEvents.DIAL_ANSWER, it, TIMEOUT, this, { id -> success?.invoke(id) }, this, callID)
        }

    /** Answers the call [callID]: the server's ack carries the host that the call's media room is reached through. */
    override fun fetchCallHost(callID: String, success: ((CallHost) -> Unit)?) {
        socket?.emitObject<DialActionResponse>(RoomEvents.PROTOCOL_VERSION, RoomEvents.DIAL_ANSWER, DialActionRequest(callID),
            { runOnMainThread { success?.invoke(it.callHost!!) } },
            { runOnMainThread { observerCollection.onCallError(callID, CallFailureException(it.message ?: it.reason ?: "Failed to answer")) } })
    }

    override fun createCall(users: List<String?>?, callOptions: CallOptions?,
                            success: ((String?, CallHost?, CallOptionResponse?, BaseCallParticipants?) -> Unit)?, error: ((String?) -> Unit)?) {
        val request = DialCallRequest(users.orEmpty().filterNotNull(), callOptions?.record, callOptions?.duration, callOptions?.callType)
        emit(RoomEvents.CREATE_ROOM, request) { dialCallCallback(RoomEvents.CREATE_ROOM, it, success, error) }
    }

    override fun joinCall(url: String, success: ((String?, CallHost?, CallOptionResponse?, BaseCallParticipants?) -> Unit)?, error: ((String) -> Unit)?) =
        emit(RoomEvents.JOIN_URL, JoinCallRequest(url)) { dialCallCallback(RoomEvents.JOIN_URL, it, success, error) }

    private fun dialCallCallback(event: String, request: JSONObject,
                                 success: ((String?, CallHost?, CallOptionResponse?, BaseCallParticipants?) -> Unit)?, error: ((String) -> Unit)?) =
        DialCallCallback(center, event, request, TIMEOUT, this, { alias, host, options, participants -> success?.invoke(alias, host, options, participants) },
            this, { error?.invoke(it) })

    override fun endCall(callID: String, endReason: Call.EndReason?) =
        emit(RoomEvents.DIAL_STOP, StopDialRequest(callID, endReason)) { RoomResponseLogCallback(center, RoomEvents.DIAL_STOP, it, TIMEOUT) }

    override fun declineCall(callID: String, declineReason: Call.DeclineReason?) =
        emit(RoomEvents.DIAL_DECLINE, DeclineCallRequest(callID, declineReason)) { RoomResponseCallback(center, RoomEvents.DIAL_DECLINE, it, TIMEOUT) }

    override fun getActiveCalls(success: ((List<ActiveCall>) -> Unit)?, error: ((String) -> Unit)?) =
        emit(RoomEvents.GET_ACTIVE_CALLS_LIST, emptyMap<String, Any>()) {
            ActiveCallsCallback(center, RoomEvents.GET_ACTIVE_CALLS_LIST, it, TIMEOUT, this, { calls -> success?.invoke(calls) }, this, { e -> error?.invoke(e) })
        }

    /** Upgrades the call [callID] from audio to audio and video. */
    fun upgradeCall(callID: String, onSuccess: (String) -> Unit, onError: (String) -> Unit) =
        emit(RoomEvents.UPGRADE_VIDEO, RoomRequest(callID)) { UpgradeVideoAck(center, RoomEvents.UPGRADE_VIDEO, it, TIMEOUT, this, onSuccess, this, onError) }

    companion object {
        /** How long a request waits for the server's ack. */
        const val TIMEOUT = 15000L
    }
}
