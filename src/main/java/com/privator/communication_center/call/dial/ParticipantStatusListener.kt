/*
 * Handles a participant status event by parsing the first argument as a response wrapping a
 * ParticipantUpdateResponse. If that update carries a reason, DialChannel observers are told the
 * room alias, the user alias and the reason. Parse errors, server errors and a missing
 * CommunicationCenter instance are caught and logged through EventHelper rather than thrown to the
 * emitter.
 */
package com.privator.communication_center.call.dial

import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.channel.EventHelper
import com.privator.communication_center.networking.models.ParticipantUpdateResponse
import com.privator.communication_center.networking.models.Response

/**
 * @suppress
 */
internal class ParticipantStatusListener(
    private val eventName: String,
    private val dialChannel: DialChannel
) : io.socket.emitter.Emitter.Listener {

    override fun call(vararg args: Any) {
        try {
            val communicationCenter = CommunicationCenter.instance!! as CommunicationCenter
            communicationCenter.networkLogger?.onMessageReceived("com.privator.communication_center", eventName)
            val responseType = ParticipantUpdateResponseType().type
            val response =
                communicationCenter.gson.fromJson<Response<ParticipantUpdateResponse?>>(args[0].toString(), responseType)
            response.error?.let { throw it }
            communicationCenter.networkLogger?.onMessageReceived(
                "com.privator.communication_center", communicationCenter.gson.toJson(args)
            )
            // Null data makes this cast throw, so the event ends up in the catch and is logged.
            val lastParticipantStatus = response.data as ParticipantUpdateResponse
            // Updates without a reason are dropped silently, with no observer call.
            lastParticipantStatus.reason?.let { reason ->
                dialChannel.observerCollection.onCallParticipantStatusChanged(
                    lastParticipantStatus.roomAlias,
                    lastParticipantStatus.userAlias,
                    reason
                )
            }
        } catch (error: Throwable) {
            EventHelper.logEventError(eventName, error, null, args)
        }
    }
}
