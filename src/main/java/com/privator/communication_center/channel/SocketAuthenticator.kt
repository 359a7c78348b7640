/*
 * Authenticates a user over a BaseChannel's socket. It emits the authenticate event with a
 * versioned request and parses the acknowledgement. Two flags carry state between calls:
 * authenticated turns true only after a successful reply, and canAuthenticate gates every attempt.
 * A failure other than a timeout clears both flags and calls error, so later calls return at once
 * until reset() runs. A timeout keeps attempts allowed and asks the channel to connect again
 * instead of reporting an error.
 */
package com.privator.communication_center.channel

import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.call_client.CallClientUser
import com.privator.communication_center.call_client.User
import com.privator.communication_center.networking.models.AuthRequest
import com.privator.communication_center.networking.models.AuthResponse
import com.privator.communication_center.networking.models.Request
import com.privator.communication_center.networking.models.RequestHeader
import com.privator.communication_center.networking.models.Response
import com.privator.communication_center.networking.models.ResponseError
import com.privator.communication_center.networking.models.ResponseTimeoutError
import com.privator.communication_center.networking.models.logIfDeprecated
import com.privator.communication_center.channel.EventHelper.logEventError
import com.privator.communication_center.utils.extensions.toJSON
import com.google.gson.reflect.TypeToken
import app.av.connection.AckWithTimeout
import app.av.connection.NoAck

internal class SocketAuthenticator(private val appId: String, private val user: User, private val channel: BaseChannel<*, *>) {
    var authenticated: Boolean = false
        private set
    var canAuthenticate: Boolean = true
        private set

    fun reset() {
        authenticated = false
        canAuthenticate = true
    }

    /**
     * Both callbacks run from the acknowledgement handler. If canAuthenticate is false or
     * channel.socket is null, neither callback is ever called.
     */
    fun authenticate(success: (CallClientUser) -> Unit, error: (ResponseError) -> Unit) {
        if (!canAuthenticate) return

        val socket = channel.socket
        socket?.let {

            // userAlias must be set; a null alias throws here, before anything is emitted.
            val authRequest = AuthRequest(appId, user.userAlias!!)

            // Requires CommunicationCenter.instance to be set and to be a CommunicationCenter; its
            // gson serialises the request and parses the reply.
            val commCenter = CommunicationCenter.instance!! as CommunicationCenter
            val request = commCenter.gson.toJSON(Request(RequestHeader(SocketConstants.API_VERSION), authRequest))
            commCenter.networkLogger?.onMessageSent("com.privator.communication_center", SocketConstants.AUTHENTICATE_EVENT)
            commCenter.networkLogger?.onMessageSent("com.privator.communication_center", request.toString())
            it.emit(SocketConstants.AUTHENTICATE_EVENT, request, object : AckWithTimeout(15000) {
                override fun call(vararg args: Any?) {
                    // Nothing below runs unless firstAnswer(args) returns true.
                    if (!firstAnswer(args)) return

                    try {
                        val acknowledge = args.firstOrNull()
                        // An NoAck as the first argument counts as a timeout (408), which triggers a
                        // reconnect instead of error().
                        if (acknowledge is NoAck) throw ResponseTimeoutError("408", "timeout_error", "Server response timed out!!")
                        acknowledge ?: throw ResponseError("500", "server_error", "Server response was null!!")

                        // The TypeToken keeps the generic Response<AuthResponse?> type, so Gson
                        // can build the nested data.
                        val type = object : TypeToken<Response<AuthResponse?>>() {}.type
                        val wrapperData: Response<AuthResponse?> = commCenter.gson.fromJson(args[0].toString(), type)

                        if (wrapperData.error != null) throw wrapperData.error!!

                        // Example: a reply with status "failure", no error and data present ends
                        // in a 500 server_error passed to error().
                        if (wrapperData.data == null || wrapperData.status != "success")
                            throw wrapperData.error ?: ResponseError("500", "server_error", "Response - Server error")

                        val authResponse = wrapperData.data!!
                        authResponse.clientSupportDetails.logIfDeprecated()
                        // The flag is set before success runs. An exception thrown inside success
                        // reaches the catch below and is reported as a 100 client_error.
                        authenticated = true
                        success(authResponse.user)

                        commCenter.networkLogger?.onMessageReceived("com.privator.communication_center", commCenter.gson.toJson(args))
                    } catch (e: Throwable) {
                        logEventError("socket:authenticate", e, request, args)
                        // Anything that is not a ResponseError, such as a Gson parsing failure,
                        // becomes code 100 client_error.
                        val errorResponse = e as? ResponseError ?: ResponseError("100", "client_error", "Response parsing failed")
                        if (errorResponse is ResponseTimeoutError) {
                            // a timeout allows a new attempt once the channel connects again
                            canAuthenticate = true
                            channel.connect()
                        } else {
                            // With both flags cleared, reset() must run before authenticate will
                            // try again.
                            authenticated = false
                            canAuthenticate = false
                            error(errorResponse)
                        }
                    }
                }
            })
        }
    }
}
