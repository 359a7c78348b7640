package com.privator.communication_center.call_client

import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.call.BaseCall
import com.privator.communication_center.call.BaseIncomingCall
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallCreationException
import com.privator.communication_center.call.CallException
import com.privator.communication_center.call.CallOptions
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.CustomEventsObserverCollection
import com.privator.communication_center.call.IncomingCall
import com.privator.communication_center.call.OnCallCreationObserver
import com.privator.communication_center.call.OnCustomEventObserver
import com.privator.communication_center.call.dial.CallClientException2
import com.privator.communication_center.call.dial.CallEventListener
import com.privator.communication_center.call.dial.DialChannel
import com.privator.communication_center.call.dial.IncomingCallListener
import com.privator.communication_center.call.dial.RoomEvents
import com.privator.communication_center.call.participant.BaseCallParticipants
import com.privator.communication_center.call.participant.CallParticipantStatus
import com.privator.communication_center.channel.Channel
import com.privator.communication_center.networking.models.ActiveCall
import com.privator.communication_center.networking.models.CallOptionResponse
import com.privator.communication_center.networking.models.DialCallResponse
import com.privator.communication_center.utils.observerCollection
import org.json.JSONObject

/**
 * The call engine: the user's [DialChannel] to the Privator server, the client's status, and the one call the
 * user is in or is being rung for. The app reaches it as [instance] (or [getInstance]); each is a client of its
 * own, so another instance is another user. Observers are called on the main thread, where the client changes.
 */
class CallClient internal constructor() : CallClientInstance {

    override var status: CallClientStatus = CallClientStatus.DESTROYED
        private set
    override var sessionUser: User? = null
        private set
    override var ongoingCall: Call? = null
        private set
    override val busy: Boolean
        get() = ongoingCall != null

    private var dialChannel: DialChannel? = null
    /** False until the first connection of the channel since init, so later ones count as resumes. */
    private var initialized = false
    private val statusObservers: CallClientObserverCollection = observerCollection()
    private val incomingCallObservers: IncomingCallObserverCollection = observerCollection()
    private val customEventObservers: CustomEventsObserverCollection = observerCollection()
    /** Event names the dial channel listens to, each once. */
    private val subscribedEvents = mutableSetOf<String>()

    override fun init(userAlias: String) {
        if (status != CallClientStatus.DESTROYED) return
        status = CallClientStatus.INITIALIZING
        dialChannel = DialChannel(CommunicationCenter.getInstance() as CommunicationCenter, CallClientUser(userAlias)).apply {
            addObserver(channelListener)
            addCallObserver(channelListener)
            subscribeEvents(subscribedEvents.toList())
            reconnect()
        }
    }

    override fun addStatusObserver(observer: OnCallClientObserver) = apply { statusObservers.add(observer) }

    override fun removeStatusObserver(observer: OnCallClientObserver) = apply { statusObservers.remove(observer) }

    override fun addIncomingCallObserver(observer: OnIncomingCallObserver) = apply { incomingCallObservers.add(observer) }

    override fun removeIncomingCallObserver(observer: OnIncomingCallObserver) = apply { incomingCallObservers.remove(observer) }

    override fun call(users: List<String>, callOptions: CallOptions?, onCallCreationObserver: OnCallCreationObserver) {
        val channel = readyChannel(onCallCreationObserver) ?: return
        channel.createCall(users, callOptions, { callID, host, options, participants ->
            created(BaseCall(this, channel, callID!!, Call.Direction.OUTGOING, host, options, participants!!, Call.Status.DIALING), onCallCreationObserver)
        }, { onCallCreationObserver.onCallCreationError(CallCreationException(it ?: "Failed to create call")) })
    }

    override fun join(url: String, onCallCreationObserver: OnCallCreationObserver) {
        val channel = readyChannel(onCallCreationObserver) ?: return
        channel.joinCall(url, { callID, host, options, participants ->
            created(BaseCall(this, channel, callID!!, Call.Direction.OUTGOING, host, options, participants!!, Call.Status.IDLE), onCallCreationObserver).connect()
        }, { onCallCreationObserver.onCallCreationError(CallCreationException(it)) })
    }

    /** The channel to make a call through, or null (and the observer told why) while no call can be made. */
    private fun readyChannel(observer: OnCallCreationObserver): DialChannel? {
        val reason = when {
            status != CallClientStatus.RUNNING -> "The CallClient is not running"
            busy -> "There is already an ongoing call"
            else -> return dialChannel
        }
        observer.onCallCreationError(CallCreationException(reason))
        return null
    }

    private fun created(call: BaseCall, observer: OnCallCreationObserver): BaseCall {
        ongoingCall = call
        observer.onCallCreationSuccess(call)
        return call
    }

    /** A call that rings for the user; while busy it is declined at once and null is returned. */
    private fun incoming(callID: String, options: CallOptionResponse?, participants: BaseCallParticipants): IncomingCall? {
        val channel = dialChannel ?: return null
        (ongoingCall as? IncomingCall)?.takeIf { it.callID == callID }?.let { return it }
        if (busy) {
            channel.declineCall(callID, Call.DeclineReason.DO_NOT_DISTURB)
            return null
        }
        return BaseIncomingCall(this, channel, callID, options, participants).also {
            ongoingCall = it
            incomingCallObservers.onIncomingCall(it)
        }
    }

    /** Called by a call once it has ended or failed. */
    internal fun onCallFinished(call: Call) {
        if (ongoingCall === call) ongoingCall = null
    }

    private fun call(callID: String) = (ongoingCall as? BaseCall)?.takeIf { it.callID == callID }

    /**
     * Handles a call push, {"event": "room:dial_incoming", "namespace": "call", "data": {the call}}: the call rings
     * as if the channel had brought it.
     */
    override fun handleNotification(data: String, onNotificationObserver: OnNotificationObserver) {
        val payload = runCatching { JSONObject(data) }.getOrNull()
        val response = payload?.takeIf { it.optString("namespace", "call") == "call" && it.optString("event") == RoomEvents.DIAL_INCOMING }
            ?.optJSONObject("data")?.let { (CommunicationCenter.getInstance() as CommunicationCenter).gson.fromJson(it.toString(), DialCallResponse::class.java) }
        when {
            response?.roomAlias == null || response.participants == null -> onNotificationObserver.onError("Unsupported notification: $data")
            status != CallClientStatus.RUNNING -> onNotificationObserver.onError("The CallClient is not running")
            else -> incoming(response.roomAlias!!, response.options, response.participants!!)
                ?.let { onNotificationObserver.onSuccess(it) } ?: onNotificationObserver.onError("There is already an ongoing call")
        }
    }

    override fun sendCustomEvent(customEvent: CustomEvent) {
        dialChannel?.sendCustomEvent(customEvent)
    }

    override fun addCustomEventObserver(observer: OnCustomEventObserver) {
        customEventObservers.add(observer)
        val names = observer.eventNames.filter { subscribedEvents.add(it) }
        dialChannel?.subscribeEvents(names)
    }

    override fun removeCustomEventObserver(observer: OnCustomEventObserver) = customEventObservers.remove(observer)

    override fun stop() {
        if (status != CallClientStatus.RUNNING && status != CallClientStatus.RECONNECTING) return
        status = CallClientStatus.STOPPING
        dialChannel?.disconnect()
    }

    override fun resume() {
        if (status != CallClientStatus.STOPPED) return
        status = CallClientStatus.RECONNECTING
        dialChannel?.reconnect()
    }

    override fun destroy() {
        if (status == CallClientStatus.DESTROYED) return
        status = CallClientStatus.DESTROYED
        dialChannel?.disconnect()
        dialChannel = null
        ongoingCall = null
        sessionUser = null
        initialized = false
        statusObservers.onCallClientDestroyed()
    }

    /** Receives what the dial channel reports, on the main thread. */
    private val channelListener = object : CallEventListener, IncomingCallListener {
        override fun onUserAuthenticated(user: CallClientUser) {
            sessionUser = user
        }

        override fun onUserAuthenticationError(reason: CallClientException2) {
            status = CallClientStatus.STOPPED
            dialChannel?.disconnect()
            statusObservers.onCallClientFailed(CallClientException(reason.message ?: "Authentication failed"))
        }

        override fun onChannelConnected(channel: Channel<*, *>) {
            if (status != CallClientStatus.INITIALIZING && status != CallClientStatus.RECONNECTING) return
            status = CallClientStatus.RUNNING
            if (initialized) statusObservers.onCallClientResumed() else statusObservers.onCallClientInitialized(sessionUser!!)
            initialized = true
        }

        override fun onChannelReconnecting(channel: Channel<*, *>) {
            if (status != CallClientStatus.RUNNING) return
            status = CallClientStatus.RECONNECTING
            statusObservers.onCallClientReconnecting()
        }

        override fun onChannelDisconnected(channel: Channel<*, *>) {
            if (status != CallClientStatus.STOPPING && status != CallClientStatus.RUNNING && status != CallClientStatus.RECONNECTING) return
            status = CallClientStatus.STOPPED
            statusObservers.onCallClientStopped()
        }

        override fun onEventReceived(event: CustomEvent) =
            customEventObservers.forEach { if (event.eventName in it.eventNames) it.onEventReceived(event) }

        override fun onIncomingCall(callId: String, callOptions: CallOptionResponse, participants: BaseCallParticipants) {
            incoming(callId, callOptions, participants)
        }

        override fun onCallAnswered(remoteId: String, userAlias: String) {
            call(remoteId)?.onAnswered(userAlias)
        }

        override fun onCallDeclined(remoteId: String, userAlias: String, reason: Call.DeclineReason) {
            call(remoteId)?.onDeclined(userAlias)
        }

        override fun onCallEnded(remoteId: String, userAlias: String, reason: Call.EndReason) {
            call(remoteId)?.finish(reason)
        }

        override fun onCallTypeUpgraded(remoteId: String, userAlias: String) {
            call(remoteId)?.onTypeUpgraded(userAlias)
        }

        override fun onCallParticipantStatusChanged(remoteId: String, userAlias: String, participantStatus: CallParticipantStatus) {
            call(remoteId)?.onParticipantStatusChanged(userAlias, participantStatus)
        }

        override fun onCallError(remoteId: String, reason: CallClientException2) {
            call(remoteId)?.fail(CallException(reason.message ?: "Call failed"))
        }

        override fun onActiveCallListReceived(activeCalls: List<ActiveCall>) = activeCalls
            .filter { active -> active.participants.callees.orEmpty().any { it.user.userAlias == sessionUser?.userAlias && it.status == CallParticipantStatus.INVITED } }
            .forEach { incoming(it.callId, it.callOptions, it.participants) }
    }

    companion object {
        /** The client of the app. */
        @get:JvmName("instance")
        val instance: CallClientInstance by lazy { CallClient() }

        @JvmStatic
        fun getInstance(): CallClientInstance = instance
    }
}
