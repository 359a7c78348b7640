/*
 * Handles the server's acknowledgement to an active-calls request. The first argument is checked
 * for a timeout or null, then parsed with the center's Gson into a Response wrapper, and each
 * listed call is rebuilt as an ActiveCall. Results and errors reach the listeners only through
 * channel.runOnMainThread, wrapped in small function objects that hold this callback. Any
 * throwable is logged through EventHelper and reported to onError as a ResponseError.
 */
package com.privator.communication_center.call.dial

import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.channel.EventHelper
import com.privator.communication_center.networking.models.ActiveCall
import com.privator.communication_center.networking.models.ActiveCallsListResponse
import com.privator.communication_center.networking.models.Response
import com.privator.communication_center.networking.models.ResponseError
import com.privator.communication_center.networking.models.ResponseTimeoutError
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.av.connection.AckWithTimeout
import app.av.connection.NoAck
import org.json.JSONObject

/**
 * Active calls callback for Communication Center dial module:
 * {@link DialChannel}
 *
 * @property center [CommunicationCenter] used for dial operation.
 * @property eventName name used on logging.
 * @property json object to log.
 * @property timeout time to wait for call operations.
 * @property onError error listener.
 * @property onActiveCalls active calls listener.
 */
internal class ActiveCallsCallback(private val center: CommunicationCenter,
                                   private val eventName: String,
                                   private val json: JSONObject,
                                   timeout: Long,
                                   private val channel: DialChannel,
                                   private val onActiveCalls: (activeCalls: List<ActiveCall>) -> Unit,
                                   dialChannel: DialChannel,
                                   private val onError: (error: String) -> Unit) : AckWithTimeout(timeout) {

    /**
     * The NoAck check comes before the null check; each becomes a ResponseError that the catch block
     * forwards to onError.
     */
    override fun call(vararg args: Any?) {
        // When firstAnswer returns false, nothing is parsed, logged or reported.
        if (!firstAnswer(args)) return
        try {
            // A NoAck first argument marks a timed-out acknowledgement and is reported as a 408
            // timeout_error.
            if (args.firstOrNull() is NoAck) throw ResponseTimeoutError("408", "timeout_error", "Server response timed out!!")
            if (args.firstOrNull() == null) throw ResponseError("500", "server_error", "Server response was null!!")

            val data = mapResponse(center.gson, args[0].toString())

            val mappedActiveCalls: MutableList<ActiveCall> = mutableListOf()
            data.activeCalls.forEach {
                // roomAlias, options and participants must all be present; if one is null, the
                // throw lands in the catch, the whole list is dropped and onError receives a 100
                // client_error.
                mappedActiveCalls.add(ActiveCall(it.roomAlias!!, it.options!!, it.participants!!))
            }
            channel.runOnMainThread(ActiveCallsListSender(mappedActiveCalls, this))

            // Only successful responses reach the network logger, and only when a logger is set.
            this.center.networkLogger?.onMessageReceived("com.privator.communication_center", center.gson.toJson(args))

        } catch (e: Throwable) {
            EventHelper.logEventError(eventName, e, json, args)
            // ResponseError subclasses such as the 408 and 500 errors keep their codes; any other
            // throwable, for example a Gson syntax exception, becomes a 100 client_error.
            val responseError =  if (e is ResponseError) e else ResponseError("100", "client_error", "Response parsing failed")
            channel.runOnMainThread(ActiveCallsErrorNotifier(responseError, this))
        }

    }

    private fun mapResponse(gson: Gson, message: String): ActiveCallsListResponse {
        val responseType = ActiveCallsResponseType().type
        val response: Response<ActiveCallsListResponse> = gson.fromJson(message, responseType)
        // A non-null error field is thrown even when status is success and data is present.
        if (response.error != null) throw response.error!!
        // Here error is already null, so missing data or a status other than exactly "success"
        // (for example "failed") throws the 500 "Response - Server error".
        if (response.data == null || response.status != "success") throw response.error
                ?: ResponseError("500", "server_error", "Response - Server error")
        return response.data!!
    }

    /**
     * The TypeToken subclass keeps the generic Response<ActiveCallsListResponse> type, which Gson
     * needs because of erasure.
     */
    internal class ActiveCallsResponseType : TypeToken<Response<ActiveCallsListResponse>>()

    internal class ActiveCallsListSender(private val activeCalls: MutableList<ActiveCall>, private val callback: ActiveCallsCallback) : () -> Unit {
        override fun invoke() = callback.onActiveCalls(activeCalls)
    }

    internal class ActiveCallsListNotifier(private val activeCalls: List<ActiveCall>, private val callback: ActiveCallsCallback) : () -> Unit {
        override fun invoke() = callback.onActiveCalls(activeCalls)
    }

    internal class ActiveCallsErrorNotifier(private val error: ResponseError, private val callback: ActiveCallsCallback) : () -> Unit {
        /**
         * When the error has no message, the fixed text is sent instead.
         */
        override fun invoke() = callback.onError(error.message ?: "Failed to retrieve active calls")
    }
}
