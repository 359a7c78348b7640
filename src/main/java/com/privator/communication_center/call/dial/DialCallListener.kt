/*
 * Handles the event that carries the list of active calls. The first socket argument is parsed
 * into a response of DialCallResponse items, and each item becomes an ActiveCall. The DialChannel
 * observers then get the list, followed by a channel-connected notice. Any failure is caught and
 * logged through EventHelper, so nothing propagates back to the emitter; this includes a server
 * error carried in the response.
 */
package com.privator.communication_center.call.dial

import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.channel.EventHelper
import com.privator.communication_center.networking.models.ActiveCall
import com.privator.communication_center.networking.models.DialCallResponse
import com.privator.communication_center.networking.models.Response

/**
 * @suppress
 */
internal class DialCallListener(
    private val eventName: String,
    private val dialChannel: DialChannel
) : io.socket.emitter.Emitter.Listener {

    override fun call(vararg args: Any) {
        try {
            val communicationCenter = CommunicationCenter.instance!! as CommunicationCenter
            communicationCenter.networkLogger?.onMessageReceived("com.privator.communication_center", eventName)
            val responseType = DialCallListTypeToken().type
            val response =
                communicationCenter.gson.fromJson<Response<List<DialCallResponse>?>>(args[0].toString(), responseType)
            // A server-side error is thrown here so that it reaches the shared catch below.
            response.error?.let { throw it }
            communicationCenter.networkLogger?.onMessageReceived(
                "com.privator.communication_center", communicationCenter.gson.toJson(args)
            )
            // If any item lacks roomAlias, options or participants, this throws, and observers get
            // neither the list nor the connected notice.
            val roomResponseList =
                (response.data as List<DialCallResponse>).map { ActiveCall(callId = it.roomAlias!!, callOptions = it.options!!, participants = it.participants!!) }

            //notify about the current channels
            dialChannel.observerCollection.onActiveCallListReceived(roomResponseList)

            //the channel is now connected
            dialChannel.observerCollection.onChannelConnected(dialChannel)
        } catch (error: Throwable) {
            EventHelper.logEventError(eventName, error, null, args)
        }
    }
}
