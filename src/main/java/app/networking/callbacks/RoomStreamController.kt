package app.networking.callbacks

import app.av.connection.AbstractSocketConnection
import app.av.connection.SocketEventLogger
import app.av.connection.toStream
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.PubSubFailure
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.privator.core_av.networking.internal.models.PublishingRequest
import com.google.gson.reflect.TypeToken
import h.a.b.b_2
import h.a.b.e_2
import h.a.c.a.a_2
import org.json.JSONObject

/**
 * Dispatches server stream events to observers and turns request acknowledgements into success or
 * failure callbacks. Every payload is parsed with the Gson instance held by PrivatorCoreAV.
 */
open class RoomStreamController : AbstractSocketConnection() {

    /**
     * Anonymous TypeToken subclasses keep the generic type at runtime so Gson can deserialize into
     * it.
     */
    class PublishingRequestTypeToken : TypeToken<PublishingRequest>()


    /**
     * Handles a stream-published event. Observers and onFailure run on the calling thread, not
     * through runOnMainThread.
     */
    private class PublishedStreamListener(private val className: String, private val onFailure: ((error: String) -> Unit)?, private val controller: RoomStreamController) : a_2 {
        class PublishedStreamTypeToken : TypeToken<PublishedStreamDescription>()

        override fun call(vararg args: Any?) {
            try {
                val coreAV = PrivatorCoreAV.instance as PrivatorCoreAV
                // The class name and raw arguments are logged before any check, so empty or
                // malformed events still appear in the network log.
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", className)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))

                if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")

                // A JSONObject first argument is parsed as-is; anything else is serialized as the
                // whole argument array.
                val jsonString = if (args.isNotEmpty() && args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)

                val response = coreAV.gson.fromJson<PublishedStreamDescription>(jsonString, PublishedStreamTypeToken().type)
                controller.observers.notifyStreamPublished(response.toStream())
            } catch (err: Throwable) {
                // Any failure, including a failed cast of PrivatorCoreAV.instance, ends here and is
                // reported with one fixed message whatever the cause.
                SocketEventLogger.logError(className, err, null, args)
                onFailure?.invoke("Failed to convert response from server")
            }
        }
    }

    /**
     * Handles a stream-unpublished event; only the id of the parsed description reaches observers.
     */
    private class PublishedStreamIdListener(private val className: String, private val onFailure: ((error: String) -> Unit)?, private val controller: RoomStreamController) : a_2 {
        class PublishedStreamTypeToken : TypeToken<PublishedStreamDescription>()

        override fun call(vararg args: Any?) {
            try {
                val coreAV = PrivatorCoreAV.instance as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", className)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))

                if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")

                val jsonString = if (args.isNotEmpty() && args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)

                val response = coreAV.gson.fromJson<PublishedStreamDescription>(jsonString, PublishedStreamTypeToken().type)
                controller.observers.notifyStreamUnpublished(response.id)
            } catch (err: Throwable) {
                SocketEventLogger.logError(className, err, null, args)
                onFailure?.invoke("Failed to convert response from server")
            }
        }
    }

    /**
     * Handles a publish or subscribe failure event; only streamId reaches observers.
     */
    private class PubSubFailureListener2(private val className: String, private val onFailure: ((error: String) -> Unit)?, private val controller: RoomStreamController) : a_2 {
        class PubSubFailureTypeToken : TypeToken<PubSubFailure>()

        override fun call(vararg args: Any?) {
            try {
                val coreAV = PrivatorCoreAV.instance as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", className)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))

                if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")

                val jsonString = if (args.isNotEmpty() && args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)

                val response = coreAV.gson.fromJson<PubSubFailure>(jsonString, PubSubFailureTypeToken().type)
                controller.observers.notifyStreamFailure(response.streamId)
            } catch (err: Throwable) {
                SocketEventLogger.logError(className, err, null, args)
                onFailure?.invoke("Failed to convert response from server")
            }
        }
    }

    /**
     * Acknowledgement whose first argument is an error flag and whose second carries either the
     * string payload or the error text.
     */
    private class StringResponseCallback(private val coreAV: PrivatorCoreAV, private val className: String, private val source: Any?, timeoutMs: Long, private val controller: RoomStreamController, private val onSuccess: (responseMessage: String) -> Unit, private val onFailure: (error: String) -> Unit) : b_2(timeoutMs) {
        class StringType : TypeToken<String>()

        /**
         * Holds the value so onSuccess can run later on the main thread.
         */
        class SuccessNotifier(private val value: String, private val owner: StringResponseCallback) : () -> Unit {

            override fun invoke() {
                notifySuccess()
            }

            private fun notifySuccess() = owner.onSuccess(value)
        }

        class FailureCallbackInvoker(private val value: String, private val owner: StringResponseCallback) : () -> Unit {

            override fun invoke() {
                notifyFailure()
            }

            private fun notifyFailure() = owner.onFailure(value)
        }

        override fun call(vararg args: Any?) {
            try {
                // An e_2 first argument is reported as a timeout failure.
                if (args.first() is e_2) throw Exception("Server response timed out!!")

                // A single null argument counts as no response at all.
                if (args.isEmpty() || args.size == 1 && args[0] == null) {
                    throw Throwable("response is null!!")
                }

                // the first argument is an error flag, the second carries the payload or the error message
                if (args[0] != false && args[0] != null) {
                    // A non-string error payload gives a null message, which becomes the generic
                    // text below.
                    throw Throwable(args[1] as? String)
                }

                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                val response = coreAV.gson.fromJson<String>(args[1].toString(), StringType().type)
                // Both outcomes reach the caller through runOnMainThread.
                controller.runOnMainThread(SuccessNotifier(response,this))
            } catch (err: Throwable) {
                SocketEventLogger.logError(className, err, source, args)
                // A null exception message is replaced, so the cast to String below never sees
                // null.
                val message = if (err.message == null) "Failed to convert response from server" else err.message
                controller.runOnMainThread(FailureCallbackInvoker(message as String, this))
            }
        }
    }

    /**
     * Acknowledgement whose first argument is the payload. No source is passed to the error log.
     */
    private class ObjectResponseCallback(private val coreAV: PrivatorCoreAV, private val className: String, timeoutMs: Long, private val controller: RoomStreamController, private val onSuccess: (response: Any?) -> Unit, private val onFailure: (error: String) -> Unit) : b_2(timeoutMs) {

        class ResultInvoker(private val value: Any?, private val owner: ObjectResponseCallback) : () -> Unit {

            override fun invoke() {
                notifySuccess()
            }

            private fun notifySuccess() = owner.onSuccess(value)
        }

        class ErrorInvoker(private val value: String, private val owner: ObjectResponseCallback) : () -> Unit {

            override fun invoke() {
                notifyFailure()
            }

            private fun notifyFailure() = owner.onFailure(value)
        }

        /**
         * Same behaviour as ResultInvoker; used only to deliver a null result.
         */
        class EmptyResultInvoker(private val value: Any?, private val owner: ObjectResponseCallback) : () -> Unit {

            override fun invoke() {
                notifySuccess()
            }

            private fun notifySuccess() = owner.onSuccess(value)
        }

        override
        fun call(vararg args: Any?) {
            try {
                if (args.first() is e_2) throw Exception("Server response timed out!!")

                // Unlike the other callbacks, an empty or single-null response is a success with a
                // null result.
                if (args.isEmpty() || args.size == 1 && args[0] == null) {
                    coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                    controller.runOnMainThread(EmptyResultInvoker(null, this))
                } else {
                    // A null first argument followed by more arguments is an error, with the
                    // second argument as its message.
                    if (args[0] == null) {
                        throw Throwable(args[1] as? String)
                    }
                    coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                    // Parsing into Any yields Gson's generic maps, lists, strings, numbers or
                    // booleans.
                    val response = coreAV.gson.fromJson(args[0].toString(), Any::class.java)
                    controller.runOnMainThread(ResultInvoker(response,this))
                }
            } catch (err: Throwable) {
                SocketEventLogger.logError(className, err, null, args)
                val message = if (err.message == null) "Failed to convert response from server" else err.message
                controller.runOnMainThread(ErrorInvoker(message as String, this))
            }
        }
    }

    /**
     * Success needs exactly one non-null argument, which is parsed as the string result.
     */
    private class StringPayloadCallback(private val coreAV: PrivatorCoreAV, private val className: String, private val source: Any?, timeoutMs: Long, private val controller: RoomStreamController, private val onSuccess: (responseMessage: String) -> Unit, private val onFailure: (error: String) -> Unit) : b_2(timeoutMs) {

        override fun call(vararg args: Any?) {
            try {
                if (args.first() is e_2) throw Exception("Server response timed out!!")

                if (args.isEmpty() || args.size == 1 && args[0] == null) {
                    throw Throwable("response is null!!")
                }

                // Any second argument means an error. For example, [null, "denied"] fails with
                // "denied", and [x, y] fails with y even when x is present.
                if (args.size != 1 || args[0] == null) {
                    throw Throwable(args[1] as? String)
                }

                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                val response = coreAV.gson.fromJson<String>(args[0].toString(), StringTypeToken().type)

                controller.runOnMainThread(StringSuccessInvoker(response,this))
            } catch (err: Throwable) {
                SocketEventLogger.logError(className, err, source, args)
                val message = if (err.message == null) "Failed to convert response from server" else err.message
                controller.runOnMainThread(StringErrorInvoker(message as String, this))
            }
        }

        class StringTypeToken : TypeToken<String>()

        class StringSuccessInvoker(private val value: String, private val owner: StringPayloadCallback) : () -> Unit {

            override fun invoke() {
                notifySuccess()
            }

            private fun notifySuccess() = owner.onSuccess(value)
        }

        class StringErrorInvoker(private val value: String, private val owner: StringPayloadCallback) : () -> Unit {

            override fun invoke() {
                notifyFailure()
            }

            private fun notifyFailure() = owner.onFailure(value)
        }
    }

    /**
     * Same argument rules as StringPayloadCallback, but success carries no value.
     */
    private class ActionResponseCallback(private val coreAV: PrivatorCoreAV, private val className: String, private val source: Any?, timeoutMs: Long, private val controller: RoomStreamController, private val onSuccess: () -> Unit, private val onFailure: (error: String) -> Unit) : b_2(timeoutMs) {

        class StringTypeToken : TypeToken<String>()

        class ErrorInvoker(private val value: String, private val owner: ActionResponseCallback) : () -> Unit {

            override fun invoke() {
                notifyFailure()
            }

            private fun notifyFailure() = owner.onFailure(value)
        }

        override
        fun call(vararg args: Any?) {
            try {
                if (args.first() is e_2) throw Exception("Server response timed out!!")

                if (args.isEmpty() || args.size == 1 && args[0] == null) {
                    throw Throwable("response is null!!")
                }

                if (args.size != 1 || args[0] == null) {
                    throw Throwable(args[1] as? String)
                }

                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                // parsed only to validate the payload; the result is not passed on
                val response = coreAV.gson.fromJson<String>(args[0].toString(), StringTypeToken().type)

                // The lambda captures onSuccess directly instead of using a holder class; it still
                // runs on the main thread.
                controller.runOnMainThread {
                    onSuccess()
                }
            } catch (err: Throwable) {
                SocketEventLogger.logError(className, err, source, args)
                val message = if (err.message == null) "Failed to convert response from server" else err.message
                controller.runOnMainThread(ErrorInvoker(message as String, this))
            }
        }
    }
}
