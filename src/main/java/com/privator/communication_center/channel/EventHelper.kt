/*
 * Wraps a socket.io Socket with typed listeners and an acknowledged emit. Payloads are
 * deserialized with the gson of the shared CommunicationCenter instance, and traffic is reported
 * to its optional networkLogger. waitFor and waitForResponse register listeners for events pushed
 * by the server. emitObject wraps a body in a Request with a version header, sends it, and parses
 * the acknowledgement as Response<T>. Failures are logged through EventHelper.logEventError;
 * waitFor and emitObject also pass them to the error callback as ResponseError. Every path
 * requires CommunicationCenter.instance to be set to a CommunicationCenter, or the !! cast throws.
 */
package com.privator.communication_center.channel

import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.networking.models.Request
import com.privator.communication_center.networking.models.RequestHeader
import com.privator.communication_center.networking.models.Response
import com.privator.communication_center.networking.models.ResponseError
import com.privator.communication_center.networking.models.ResponseTimeoutError
import com.privator.communication_center.utils.extensions.toJSON
import com.privator.communication_center.channel.EventHelper.logEventError
import com.google.gson.reflect.TypeToken
import app.av.connection.AckWithTimeout
import app.av.connection.NoAck
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONObject

/**
 * Wait for an [event]
 *
 * @param event   of type String
 * @param success action used for success
 * @param error   action used for error
 */
internal inline fun <reified T> Socket.waitFor(event: String, noinline success: (T) -> Unit, noinline error: ((ResponseError) -> Unit)? = null) {
    on(event, object : Emitter.Listener {
        override fun call(vararg args: Any) {
            try {
                val center = (CommunicationCenter.instance!! as CommunicationCenter)
                center.networkLogger?.onMessageReceived("com.privator.communication_center", event)
                center.networkLogger?.onMessageReceived("com.privator.communication_center", center.gson.toJson(args))

                // if no args were received and T does not accept null raise an exception
                if (args.isEmpty() && null !is T) {
                    throw ResponseError("500", "server_error", "Response - Server unexpectedly nullable arguments received")
                }

                val result = if (args.isEmpty()) null else {
                    // A single JSONObject is parsed directly; any other payload is re-serialized
                    // by gson as the whole argument array. For example, two arguments become a
                    // JSON array of two items.
                    val responseJSON = if (args.isNotEmpty() && args[0] is JSONObject) args[0].toString() else center.gson.toJson(args)
                    // The anonymous TypeToken subclass captures the full reified type, so generic
                    // targets such as List<Foo> keep their element type.
                    center.gson.fromJson<T>(responseJSON, object : TypeToken<T>() {}.type)
                }

                // result is null only when no arguments arrived and T is nullable.
                success(result as T)
            } catch (exception: Throwable) {
                logEventError(event, exception, null, args)
                // Because error is optional, a failure with no callback is only logged. Exceptions
                // that are not ResponseError, such as gson parse failures, become code "100"
                // client_error.
                error?.invoke(exception as? ResponseError ?: ResponseError("100", "client_error", "Response parsing failed"))
            }
        }
    })
}

internal object EventHelper {
    /**
     * Builds one multi-line message and sends it to networkLogger, if present. The raw string is
     * not trimmed, so its indentation is kept. A leading NoAck argument is written as "NoAck"
     * instead of being serialized.
     */
    fun logEventError(event: String, exception: Throwable, request: JSONObject?, vararg args: Any?) {
        (CommunicationCenter.instance!! as CommunicationCenter).apply {
            val networkMessage = """
                    Event error failed!!!!:
                    event = $event
                    error_message = $exception
                    request = $request
                    response = ${if (args.firstOrNull() is NoAck) "NoAck" else gson.toJson(args)}
                    """
            networkLogger?.onError("com.privator.communication_center", networkMessage)
        }
    }
}

/**
 * Emit an event
 *
 * @param event       name of the event as [String]
 * @param requestBody request body as [Any]
 * @param success     method to handle the success response as [T]
 * @param error       method to handle the error response as [ResponseError]
 */
@Throws(ResponseError::class)
internal inline fun <reified T> Socket.emitObject(
    apiVersion: String,
    event: String,
    requestBody: Any?,
    noinline success: (T) -> Unit,
    noinline error: (ResponseError) -> Unit) {

    // This is thrown synchronously to the caller, before anything is sent; the error callback is
    // not used.
    if (requestBody == null)
        throw ResponseError("100", "internal_error", "Emitting a null object")

    (CommunicationCenter.instance!! as CommunicationCenter).apply {
        // request is captured by the acknowledgement so that failures can be logged with the body
        // that was sent.
        lateinit var request: JSONObject

        request = gson.toJSON(Request(RequestHeader(apiVersion), requestBody))

        networkLogger?.onMessageSent("com.privator.communication_center", event)
        networkLogger?.onMessageSent("com.privator.communication_center", request.toString())

        this@emitObject.emit(event, request, object : AckWithTimeout(15000) {
            override fun call(vararg args: Any?) {
                // Only calls for which firstAnswer returns true are processed; every other call
                // returns at once.
                if (!firstAnswer(args)) return
                try {
                    // if server responded with a timeout
                    if (args.firstOrNull() is NoAck)
                        // A first argument of type NoAck is reported as a "408" timeout.
                        throw ResponseTimeoutError("408", "timeout_error", "Server response timed out!!")

                    // if it is supposed to get a response but received no response in the args
                    if (args.firstOrNull() == null) {
                        // A missing payload is accepted as success(null) only when T is nullable;
                        // otherwise it is reported as a "500" server_error.
                        if (null !is T)
                            throw ResponseError("500", "server_error", "Server response was null!!")
                        success(null as T)
                        return
                    }

                    val responseType = object : TypeToken<Response<T>>() {}.type

                    val response: Response<T> = gson.fromJson(args[0].toString(), responseType)

                    // An error object reported by the server is rethrown first, so it reaches the
                    // error callback unchanged.
                    response.error?.let { throw it }

                    // missing data is accepted only when T accepts null
                    if ((null !is T && response.data == null) || response.status != "success")
                        throw response.error ?: ResponseError("500", "server_error", "Response - Server error")

                    // success runs inside the try. If it throws, that exception reaches error,
                    // wrapped as client_error unless it is a ResponseError.
                    success(response.data as T)

                    networkLogger?.onMessageReceived("com.privator.communication_center", gson.toJson(args))

                } catch (exception: Throwable) {
                    // Unlike waitFor, args is spread here, so logEventError can detect a leading
                    // NoAck.
                    logEventError(event, exception, request, *args)
                    error(exception.let {
                        (if (it is ResponseError) it else null) ?: ResponseError("100", "client_error", "Response parsing failed")
                    })
                }
            }
        })
    }
}

/**
 * Parses the first argument as Response<T>. There is no error callback, so parse failures, empty
 * arguments and server errors are only logged.
 */
internal inline fun <reified T> Socket.waitForResponse(event: String, noinline success: (T) -> Unit) {
    on(event, object : Emitter.Listener {
        override fun call(vararg args: Any) {
            try {
                (CommunicationCenter.instance!! as CommunicationCenter).apply {
                    networkLogger?.onMessageReceived("com.privator.communication_center", event)
                    val responseType = object : TypeToken<Response<T>>() {}.type
                    val response: Response<T> = gson.fromJson(args[0].toString(), responseType)
                    response.error?.let { throw it }
                    networkLogger?.onMessageReceived("com.privator.communication_center", gson.toJson(args))
                    // status is not checked here, unlike in emitObject. Null data is passed
                    // straight through the cast.
                    success(response.data as T)
                }
            } catch (exception: Throwable) {
                logEventError(event, exception, null, args)
            }
        }
    })
}
