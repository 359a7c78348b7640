/*
 * Reacts to a reconnect event by re-announcing the client: when controller.roomProperties is set,
 * it emits "reconnected" with the clientId and waits up to 60000 ms for an acknowledgement
 * carrying the published streams, which go to controller.forwardStreams. Errors inside the
 * acknowledgement go to controller.forwardError. Errors in the listener itself are logged under
 * tag and reported through onError with fixed text.
 */
package app.networking.callbacks

import app.av.connection.SocketEventLogger
import com.privator.core_av.PrivatorCoreAV
import com.google.gson.reflect.TypeToken
import app.av.connection.AckWithTimeout
import app.av.connection.NoAck
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONObject
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import app.networking.callbacks.RoomStreamController.Companion.forwardError
import app.networking.callbacks.RoomStreamController.Companion.forwardStreams

class ReconnectListener(
    private val tag: String,
    private val onError: ((String?) -> Unit)?,
    private val socketClient: Socket,
    private val controller: RoomStreamController
) : Emitter.Listener {
    override fun call(vararg args: Any?) {

        try {
            // Throws when no instance is set or when it is not a PrivatorCoreAV. The outer catch
            // then reports it through onError.
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV

            av.networkLogger?.onMessageReceived("com.privator.core_av", tag)
            av.networkLogger?.onMessageReceived(
                "com.privator.core_av", av.gson.toJson(
                    args
                )
            )

            /** Getting arguments */
            val arguments: Array<Any>? = if (args.size > 0) {
                // Only a JSONObject first value is parsed from its own string; otherwise the whole
                // args array is serialized. A parse failure here stops before anything is emitted
                // and ends in the outer catch.
                av.gson.fromJson(
                    if (args.isNotEmpty() && args[0] is JSONObject) args[0].toString() else av.gson.toJson(
                        args
                    ), object : TypeToken<Array<Any>>() {}.type
                )
            } else null

            // With no room properties nothing is emitted and no callback runs.
            if (controller.roomProperties != null) {
                val object2Emit = controller.roomProperties!!.clientId

                if (object2Emit == null) {
                    // A missing clientId is reported through the controller, not onError, and the
                    // emit is skipped.
                    controller.forwardError("Object to Emit was null")
                    return
                }

                // Fetches the instance again with the same cast as above.
                val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
                coreAV.networkLogger?.onMessageSent(
                    "com.privator.core_av",
                    "reconnected"
                )
                coreAV.networkLogger?.onMessageSent(
                    "com.privator.core_av",
                    object2Emit.toString()
                )

                socketClient.emit(
                    "reconnected",
                    object2Emit,
                    object : AckWithTimeout(60000L) {
                        // These args belong to the acknowledgement and shadow the listener's args.
                        override fun call(vararg args: Any?) {
                            if (!firstAnswer(args)) return
                            try {

                                /** Throw an exception if the response failed to reach the server */
                                if (args.firstOrNull() is NoAck)
                                    throw Exception("Server response timed out!!")

                                /** Throw an exception if response is null */
                                if (args.isEmpty() || args.size == 1 && args[0] == null)
                                    throw Throwable("response is null!!")

                                // Success needs a first value of false, or null with more values
                                // following, once the null check above has passed. Any other first
                                // value throws with args[1] as the message; for example [true,
                                // "not allowed"] forwards "not allowed". For [false, "[...]"] the
                                // second value's string is parsed as a list of
                                // PublishedStreamDescription.
                                if (args[0] != false && args[0] != null) throw Throwable(args[1] as? String)

                                /** Log message received */
                                coreAV.networkLogger?.onMessageReceived(
                                    "com.privator.core_av",
                                    coreAV.gson.toJson(args)
                                )

                                /** Parsing arguments */
                                @Suppress("UNCHECKED_CAST") val streams = coreAV.gson.fromJson<Any>(
                                    args[1].toString(),
                                    object : TypeToken<ArrayList<PublishedStreamDescription>>() {}.type
                                ) as ArrayList<PublishedStreamDescription>

                                /** Forwarding response through callbacks */
                                controller.forwardStreams(streams)

                            } catch (t: Throwable) {
                                // Logged under the fixed "reconnected" tag with the clientId as
                                // the emitted object. For [false] alone, reading args[1] throws
                                // and that exception's message is forwarded.
                                SocketEventLogger.logError(
                                    "reconnected",
                                    t,
                                    object2Emit,
                                    args
                                )




                                /** Forwarding error through callbacks */
                                controller.forwardError(
                                    t.message ?: "Failed to convert response from server"
                                )
                            }
                        }
                    })
            }

        } catch (t: Throwable) {

            // Reached for failures before or during the emit, not for failures inside the
            // acknowledgement's try, which the inner catch handles.
            SocketEventLogger.logError(tag, t, null, args)

            /** Forwarding error through callbacks */
            onError?.invoke("Failed to convert response from server")
        }
    }

}
