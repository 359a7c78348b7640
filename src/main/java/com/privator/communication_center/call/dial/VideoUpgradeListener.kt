/*
 * Handles a call-type upgrade event by parsing the first argument as a response wrapping a
 * RoomResponse. DialChannel observers then receive its room alias and user alias. Server errors,
 * parse errors and null data are caught and logged through EventHelper, and observers are not
 * notified in those cases.
 */
package com.privator.communication_center.call.dial

import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.channel.EventHelper
import com.privator.communication_center.networking.models.Response
import com.privator.communication_center.networking.models.RoomResponse

/**
 * @suppress
 */
internal class VideoUpgradeListener(
    private val eventName: String,
    private val dialChannel: DialChannel
) : io.socket.emitter.Emitter.Listener {

    override fun call(vararg args: Any) {
        try {
            // CommunicationCenter.instance must be set beforehand; a null instance throws here and
            // the event is only logged.
            val communicationCenter = CommunicationCenter.instance!! as CommunicationCenter
            communicationCenter.networkLogger?.onMessageReceived("com.privator.communication_center", eventName)
            val responseType = VideoUpgradeTypeToken().type
            val response =
                communicationCenter.gson.fromJson<Response<RoomResponse?>>(args[0].toString(), responseType)
            response.error?.let { throw it }
            communicationCenter.networkLogger?.onMessageReceived(
                "com.privator.communication_center", communicationCenter.gson.toJson(args)
            )
            val roomResponse = response.data as RoomResponse
            dialChannel.observerCollection.onCallTypeUpgraded(roomResponse.roomAlias, roomResponse.userAlias)
        } catch (error: Throwable) {
            EventHelper.logEventError(eventName, error, null, args)
        }
    }
}
