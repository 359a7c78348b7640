/*
 * Handles the acknowledgement of a video upgrade request. It turns a timeout marker or a null
 * argument into errors, then parses the reply into a RoomResponse. On success it hands
 * UpgradeSuccessRetryCallback to dialChannel.runOnMainThread, so onSuccess receives the room
 * alias. Every failure is logged together with the original request JSON and handed over as an
 * UpgradeErrorCallback.
 */
package com.privator.communication_center.call.dial

import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.channel.EventHelper
import com.privator.communication_center.networking.models.Response
import com.privator.communication_center.networking.models.ResponseError
import com.privator.communication_center.networking.models.ResponseTimeoutError
import com.privator.communication_center.networking.models.RoomResponse
import org.json.JSONObject

/**
 * @suppress
 */
internal class UpgradeVideoAck(
        private val center: CommunicationCenter,
        private val eventName: String,
        private val jsonObject: JSONObject,
        timeout: Long,
        private val dialChannel: DialChannel,
        val onSuccess: (callAlias: String) -> Unit,
        channel: DialChannel,
        val onError: (reason: String) -> Unit
) : app.av.connection.AckWithTimeout(timeout) {

    override fun call(vararg args: Any?) {
        // firstAnswer, inherited from AckWithTimeout, decides whether this answer gets handled;
        // rejected calls return here without any callback.
        if (!firstAnswer(args)) return
        try {
            // A first argument of type app.av.connection.NoAck is reported as a 408 ResponseTimeoutError.
            if (args.firstOrNull() is app.av.connection.NoAck)
                throw ResponseTimeoutError("408", "timeout_error", "Server response timed out!!")

            if (args.firstOrNull() == null)
                throw ResponseError("500", "server_error", "Server response was null!!")

            val responseType = UpgradeResponseTypeToken().type
            val response = center.gson.fromJson<Response<RoomResponse?>>(args[0].toString(), responseType)
            response.error?.let { throw it }

            // Also rejects a reply whose status is not "success" or whose data is null, even when
            // no error was sent, and reports it as a 500 server_error.
            response.takeIf { response.data != null && response.status == "success" } ?: throw (response.error
                    ?: ResponseError("500", "server_error", "Response - Server error"))

            dialChannel.runOnMainThread(UpgradeSuccessRetryCallback(response.data as RoomResponse, this))

            center.networkLogger?.onMessageReceived("com.privator.communication_center", center.gson.toJson(args))

        } catch (error: Throwable) {
            EventHelper.logEventError(eventName, error, jsonObject, args)
            // Throwables that are not a ResponseError, such as Gson parse exceptions, are reported
            // as a 100 client_error.
            dialChannel.runOnMainThread(UpgradeErrorCallback(error as? ResponseError
                    ?: ResponseError("100", "client_error", "Response parsing failed"), this))
        }
    }
}
