/*
 * Handles the server's acknowledgement to a dial request that yields a room. The first argument is
 * checked for a timeout or null and parsed into a Response<DialCallResponse>. The room alias, call
 * host, options and participants are then passed to onRoomCreated. Success and failure are both
 * handed to channel.runOnMainThread as small notifier objects that read this callback's listeners.
 * Failures are logged through EventHelper and turned into a ResponseError before onError sees
 * them.
 */
package com.privator.communication_center.call.dial

import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.call.participant.BaseCallParticipants
import com.privator.communication_center.channel.EventHelper
import com.privator.communication_center.networking.models.CallHost
import com.privator.communication_center.networking.models.CallOptionResponse
import com.privator.communication_center.networking.models.DialCallResponse
import com.privator.communication_center.networking.models.Response
import com.privator.communication_center.networking.models.ResponseError
import com.privator.communication_center.networking.models.ResponseTimeoutError
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.av.connection.AckWithTimeout
import app.av.connection.NoAck
import org.json.JSONObject

/**
 * Call created/answered callback for Communication Center dial module:
 * {@link DialChannel}
 *
 * @property center [CommunicationCenter] used for dial operation.
 * @property eventName name used on logging.
 * @property json object to log.
 * @property timeout time to wait for call operations.
 * @property onError error listener.
 * @property onRoomCreated room created listener.
 */
internal class DialCallCallback(private val center: CommunicationCenter,
                                private val eventName: String,
                                private val json: JSONObject,
                                timeout: Long,
                                private val channel: DialChannel,
                                private val onRoomCreated: (roomAlias: String, callHost: CallHost, options: CallOptionResponse?, participants: BaseCallParticipants) -> Unit,
                                dialChannel: DialChannel,
                                private val onError: (error: String) -> Unit) : AckWithTimeout(timeout) {

    /**
     * Same order as the other dial callbacks: a NoAck first argument means a 408 timeout, null
     * means a 500 server error, otherwise the string form is parsed.
     */
    override fun call(vararg args: Any?) {
        // When firstAnswer returns false for these arguments, nothing is parsed, logged or
        // reported.
        if (!firstAnswer(args)) return
        try {
            // check timeout
            if (args.firstOrNull() is NoAck) throw ResponseTimeoutError("408", "timeout_error", "Server response timed out!!")

            // check null
            if (args.firstOrNull() == null) throw ResponseError("500", "server_error", "Server response was null!!")

            // check response
            val response: DialCallResponse = mapResponse(center.gson, args[0].toString())
            // The notifier is posted before network logging, so the logger is reached only after
            // parsing and validation have passed.
            channel.runOnMainThread(DialCallCreatedNotifier(response, this))
            this.center.networkLogger?.onMessageReceived("com.privator.communication_center", center.gson.toJson(args))

        } catch (e: Throwable) {
            EventHelper.logEventError(eventName, e, json, args)
            // Timeout (408) and server (500) errors pass through unchanged; other throwables, such
            // as malformed JSON, become a 100 client_error.
            val responseError = if (e is ResponseError) e else ResponseError("100", "client_error", "Response parsing failed")
            channel.runOnMainThread(DialCallErrorNotifier(responseError, this))
        }
    }

    private fun mapResponse(gson: Gson, message: String): DialCallResponse {
        val responseType = DialCallResponseType().type
        val response: Response<DialCallResponse> = gson.fromJson(message, responseType)
        if (response.error != null) throw response.error!!
        // Because error is already null here, absent data or any status other than "success"
        // throws the 500 "Response - Server error".
        if (response.data == null ||
                response.status != "success") throw response.error
                ?: ResponseError("500", "server_error", "Response - Server error")
        return response.data!!
    }

    /**
     * Captures the generic Response<DialCallResponse> type for Gson; DialCallResponseToken
     * declares the same type.
     */
    internal class DialCallResponseType : TypeToken<Response<DialCallResponse>>()

    internal class DialCallCreatedNotifier(private val response: DialCallResponse, private val callback: DialCallCallback) : () -> Unit {
        /**
         * options is the only value passed as nullable; roomAlias, callHost and participants are
         * force-unwrapped when the notifier runs.
         */
        override fun invoke() = callback.onRoomCreated.invoke(
                response.roomAlias!!,
                response.callHost!!,
                response.options,
                response.participants!!)
    }

    /**
     * Delivers the same four values to onRoomCreated as DialCallCreatedNotifier.
     */
    internal class DialCallRoomNotifier(private val response: DialCallResponse, private val callback: DialCallCallback) : () -> Unit {
        override fun invoke() = callback.onRoomCreated.invoke(response.roomAlias!!, response.callHost!!, response.options, response.participants!!)
    }

    internal class DialCallErrorNotifier(private val error: ResponseError, private val callback: DialCallCallback) : () -> Unit {
        /**
         * The text falls back from message to reason, then to "Failed to create call".
         */
        override fun invoke() = callback.onError(error.message
                ?: error.reason ?: "Failed to create call")
    }
}
