package com.privator.communication_center.call.dial

import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.channel.EventHelper
import com.privator.communication_center.networking.models.DialActionResponse
import com.privator.communication_center.networking.models.Response
import com.privator.communication_center.networking.models.ResponseError
import com.privator.communication_center.networking.models.ResponseTimeoutError
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.av.connection.AckWithTimeout
import app.av.connection.NoAck
import org.json.JSONObject

/**
 * Dial action callback for Communication Center dial module:
 * {@link DialChannel}
 *
 * @property center [CommunicationCenter] used for dial operation.
 * @property eventName name used on logging.
 * @property json object to log.
 * @property timeout time to wait for call operations.
 * @property callback that notifies call after success.
 */
internal class DialActionCallback(private val center: CommunicationCenter, private val eventName: String, private val json: JSONObject, timeout: Long, private val channel: DialChannel, private val callback: (id: String) -> Unit, dialChannel: DialChannel, private val callId: String) :
        AckWithTimeout(timeout) {

    /**
     * Checks run in order: a NoAck first argument becomes a 408 timeout error, a null one a 500
     * server error, and anything else is parsed from its string form as the response JSON.
     */
    override fun call(vararg args: Any?) {
        if (!firstAnswer(args)) return
        try {

            // check timeout
            if (args.firstOrNull() is NoAck) throw ResponseTimeoutError("408", "timeout_error", "Server response timed out!!")

            // check null
            if (args.firstOrNull() == null) throw ResponseError("500", "server_error", "Server response was null!!")

            // check response
            val response: DialActionResponse = mapResponse(center.gson, args[0].toString())

            // The success callback receives the room alias through runOnMainThread, and the
            // network log entry is written only once this hand-off has been made.
            channel.runOnMainThread(DialAnswerCallHostNotifierAlt(response, this))

            center.networkLogger?.onMessageReceived("com.privator.communication_center", center.gson.toJson(args))
        } catch (e: Throwable) {
            EventHelper.logEventError(eventName, e, json, args)
            // Any throwable that is not a ResponseError, such as a Gson parsing failure, is
            // replaced by a generic "100" client error.
            val responseError = if (e is ResponseError) e else ResponseError("100", "client_error", "Response parsing failed")
            // Unlike success, this error is reported directly on the calling thread, with message,
            // then reason, as the text.
            channel.observerCollection.onCallError(callId, CallClientException2(responseError.message ?: responseError.reason ?: "Failed to answer"))
        }
    }

    internal class DialAnswerCallHostNotifierAlt(private val response: DialActionResponse, private val callback: DialActionCallback) : () -> Unit {
        override fun invoke() {
            callback.callback(response.roomAlias!!)
        }
    }

    /**
     * An error field is thrown even when status is "success"; otherwise missing data or any other
     * status gives a 500 server error.
     */
    private fun mapResponse(gson: Gson, message: String): DialActionResponse {
        val responseType = DialActionResponseType().type
        val response: Response<DialActionResponse> = gson.fromJson(message, responseType)
        if (response.error != null) throw response.error!!
        if (response.data == null || response.status != "success") throw response.error
                ?: ResponseError("500", "server_error", "Response - Server error")
        return response.data!!
    }

    /**
     * The subclass captures the full generic type so Gson can build Response<DialActionResponse>.
     */
    internal class DialActionResponseType : TypeToken<Response<DialActionResponse>>()
}
