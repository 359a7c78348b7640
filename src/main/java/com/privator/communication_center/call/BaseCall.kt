package com.privator.communication_center.call

import com.privator.communication_center.call.dial.DialChannel
import com.privator.communication_center.call.participant.BaseCallParticipant
import com.privator.communication_center.call.participant.BaseCallParticipants
import com.privator.communication_center.call.participant.CallParticipantStatus
import com.privator.communication_center.call_client.CallClient
import com.privator.communication_center.call_client.CallClientUser
import com.privator.communication_center.call_events.CallChannel
import com.privator.communication_center.call_events.CallException2
import com.privator.communication_center.call_events.CallObserver2
import com.privator.communication_center.channel.Channel
import com.privator.communication_center.networking.models.CallHost
import com.privator.communication_center.networking.models.CallOptionResponse
import com.privator.communication_center.utils.observerCollection
import com.privator.core_av.room.RoomToken

/**
 * A call of the [CallClient]: dialled, joined or received through its [DialChannel]. Once the call host is known
 * and the call goes on, its [CallChannel] hands the media room token over and reports who joins and leaves; custom
 * events travel on that channel too. Every change is called on the main thread.
 */
internal open class BaseCall(
    private val client: CallClient,
    protected val dialChannel: DialChannel,
    override val callID: String,
    override val direction: Call.Direction,
    private val callHost: CallHost?,
    options: CallOptionResponse?,
    override val participants: BaseCallParticipants,
    status: Call.Status
) : Call, CallObserver2 {

    override val options = CallOptions(options?.record ?: false, options?.duration ?: 0, options?.callType ?: CallType.AUDIO_VIDEO, options?.creationDate)
    final override var status: Call.Status = status
        private set
    final override var hostToken: String? = null
        private set
    final override var endReason: Call.EndReason? = null
        private set
    final override var isUpgraded: Boolean = false
        private set

    private val eventObservers: CallEventsObserverCollection = observerCollection()
    private val customEventObservers: CustomEventsObserverCollection = observerCollection()
    /** Event names the call channel listens to, each once. */
    private val subscribedEvents = mutableSetOf<String>()
    private var callChannel: CallChannel? = null

    private val ended get() = status == Call.Status.ENDED || status == Call.Status.FAILED

    protected fun changeStatus(newStatus: Call.Status) {
        status = newStatus
        eventObservers.onCallStatusChanged(this, newStatus)
    }

    /** Opens the channel to the call [host] (the one the call was created with by default). */
    fun connect(host: CallHost? = callHost) {
        changeStatus(Call.Status.CONNECTING)
        callChannel = CallChannel(host!!).also {
            it.addObserver(this)
            it.subscribeEvents(subscribedEvents.toList())
            it.connect()
        }
    }

    override fun hangUp(reason: Call.EndReason) {
        if (ended) return
        changeStatus(Call.Status.HANGING_UP)
        dialChannel.endCall(callID, reason)
        finish(reason)
    }

    /** The call is over, for [reason]: its channel closes and the client lets it go. */
    fun finish(reason: Call.EndReason) {
        if (ended) return
        endReason = reason
        callChannel?.disconnect()
        changeStatus(Call.Status.ENDED)
        eventObservers.onCallEnded(this, reason)
        client.onCallFinished(this)
    }

    fun fail(exception: CallException) {
        if (ended) return
        endReason = Call.EndReason.ERROR
        callChannel?.disconnect()
        changeStatus(Call.Status.FAILED)
        eventObservers.onCallError(this, exception)
        client.onCallFinished(this)
    }

    override fun upgradeCallType() = dialChannel.upgradeCall(callID, {
        isUpgraded = true
        participants.upgradeParticipant(client.sessionUser?.userAlias)
        eventObservers.onCallUpgraded()
    }, { eventObservers.onCallError(this, CallUpgradeException(it)) })

    override fun sendCustomEvent(customEvent: CustomEvent): Call = apply { callChannel?.sendCustomEvent(customEvent) }

    override fun addCustomEventObserver(observer: OnCustomEventObserver): Call = apply {
        customEventObservers.add(observer)
        val names = observer.eventNames.filter { subscribedEvents.add(it) }
        callChannel?.subscribeEvents(names)
    }

    override fun removeCustomEventObserver(observer: OnCustomEventObserver): Call = apply { customEventObservers.remove(observer) }

    override fun addEventObserver(observer: OnCallEventObserver): Call = apply { eventObservers.add(observer) }

    override fun removeEventObserver(observer: OnCallEventObserver): Call = apply { eventObservers.remove(observer) }

    /** The participant [userAlias], added to the callees when the call has not had it yet (a user who joined). */
    private fun participant(userAlias: String): BaseCallParticipant = participants.getParticipant(userAlias)
        ?: BaseCallParticipant(CallClientUser(userAlias), null).also { participants.callees = participants.callees.orEmpty() + it }

    fun onParticipantStatusChanged(userAlias: String, participantStatus: CallParticipantStatus) =
        participant(userAlias).let {
            it.changeStatus(participantStatus)
            participants.observers.onCallParticipantStatusChanged(it)
        }

    /** [userAlias] answered: a call still dialling goes on to its call host. */
    fun onAnswered(userAlias: String) {
        onParticipantStatusChanged(userAlias, CallParticipantStatus.ANSWERED)
        if (status != Call.Status.DIALING) return
        changeStatus(Call.Status.ANSWERED)
        connect()
    }

    /** [userAlias] declined: a call still dialling ends once no callee is left to answer. */
    fun onDeclined(userAlias: String) {
        onParticipantStatusChanged(userAlias, CallParticipantStatus.DECLINED)
        val waiting = listOf(CallParticipantStatus.INVITED, CallParticipantStatus.ANSWERED, CallParticipantStatus.IN_CALL)
        if (status == Call.Status.DIALING && participants.callees.orEmpty().none { it.status in waiting }) finish(Call.EndReason.DECLINED)
    }

    fun onTypeUpgraded(userAlias: String) {
        participants.upgradeParticipant(userAlias)?.let { participants.observers.onCallParticipantUpgradedCallType(it, CallType.AUDIO_VIDEO) }
    }

    override fun onCallCreated(roomToken: RoomToken) {
        hostToken = roomToken.token
        changeStatus(Call.Status.CONNECTED)
        eventObservers.onCallStarted(this, roomToken)
    }

    override fun onCallError(exception: CallException2) = fail(CallException(exception.message))

    override fun onCallUserConnection(userAlias: String) = onParticipantStatusChanged(userAlias, CallParticipantStatus.IN_CALL)

    override fun onCallUserDisconnection(userAlias: String) = onParticipantStatusChanged(userAlias, CallParticipantStatus.LEFT)

    /** Hands a custom event to the observers that listen to its name. */
    override fun onEventReceived(event: CustomEvent) =
        customEventObservers.forEach { if (event.eventName in it.eventNames) it.onEventReceived(event) }

    override fun onChannelConnected(channel: Channel<*, *>) = Unit

    override fun onChannelReconnecting(channel: Channel<*, *>) = Unit

    override fun onChannelDisconnected(channel: Channel<*, *>) = Unit
}

/**
 * A call that rings for the user, until it is answered or declined.
 */
internal class BaseIncomingCall(
    client: CallClient,
    dialChannel: DialChannel,
    callID: String,
    options: CallOptionResponse?,
    participants: BaseCallParticipants
) : BaseCall(client, dialChannel, callID, Call.Direction.INCOMING, null, options, participants, Call.Status.RINGING), IncomingCall {

    override fun answer() {
        if (status != Call.Status.RINGING) return
        changeStatus(Call.Status.ANSWERING)
        dialChannel.fetchCallHost(callID) {
            changeStatus(Call.Status.ANSWERED)
            connect(it)
        }
    }

    override fun decline(reason: Call.DeclineReason) {
        if (status != Call.Status.RINGING) return
        changeStatus(Call.Status.DECLINING)
        dialChannel.declineCall(callID, reason)
        changeStatus(Call.Status.DECLINED)
        finish(Call.EndReason.DECLINED)
    }
}
