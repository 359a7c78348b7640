package com.privator.communication_center.call.dial

import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.channel.EventHelper
import com.privator.communication_center.networking.models.Response
import com.privator.communication_center.networking.models.ResponseError
import com.privator.communication_center.networking.models.ResponseTimeoutError
import com.privator.communication_center.networking.models.RoomResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.av.connection.AckWithTimeout
import app.av.connection.NoAck
import org.json.JSONObject

/**
 * Room action callback for Communication Center dial module:
 * {@link DialChannel}
 *
 * @property center [CommunicationCenter] used for dial operation.
 * @property eventName name used on logging.
 * @property json object to log.
 * @property timeout time to wait for call operations.
 */
internal class RoomResponseCallback(private val center: CommunicationCenter,
                                    private val eventName: String,
                                    private val json: JSONObject,
                                    timeout: Long) : AckWithTimeout(timeout) {

    /**
     * The first argument is checked for NoAck (408 timeout), then for null (500 server error), then
     * parsed from its string form as a Response.
     */
    override fun call(vararg args: Any?) {
        if (!firstAnswer(args)) return

        try {
            // check timeout
            if (args.firstOrNull() is NoAck) throw ResponseTimeoutError("408", "timeout_error", "Server response timed out!!")

            // check null
            if (args.firstOrNull() == null) throw ResponseError("500", "server_error", "Server response was null!!")

            // check response
            val response: RoomResponse = mapResponse(center.gson, args[0].toString())
            // Reached only after mapResponse succeeds, so error replies are not passed to the
            // network logger.
            this.center.networkLogger?.onMessageReceived("com.privator.communication_center", center.gson.toJson(args))

        } catch (e: Throwable) {
            // Every failure, including timeout and Gson parsing errors, is reported through
            // EventHelper with the event name, request JSON and raw arguments.
            EventHelper.logEventError(eventName, e, json, args)
            val responseError = if (e is ResponseError) e else ResponseError("100", "client_error", "Response parsing failed")
        }
    }

    private fun mapResponse(gson: Gson, message: String): RoomResponse {
        val responseType = RoomResponseType().type
        val response: Response<RoomResponse> = gson.fromJson(message, responseType)
        // The error field is checked first, so it is thrown even with status "success".
        if (response.error != null) throw response.error!!
        if (response.data == null ||
                response.status != "success") throw response.error
                ?: ResponseError("500", "server_error", "Response - Server error")
        return response.data!!
    }

    /**
     * Keeps the generic type argument of Response for Gson.
     */
    internal class RoomResponseType : TypeToken<Response<RoomResponse>>()
}
