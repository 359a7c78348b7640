/*
 * Turns the acknowledgement of a room request into a RoomProperties object for
 * controller.forwardRoomProperties. The first reply value selects the outcome: "success" or true
 * means the second value holds the properties JSON, and anything else is a server error whose
 * message is the second value. All failures are logged with the emitted object and sent to
 * errorController.forwardError, which may be a different controller from the one receiving
 * results.
 */
package app.networking.callbacks

import app.av.connection.SocketEventLogger
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.RoomProperties
import app.av.connection.AckWithTimeout
import app.av.connection.NoAck
import app.networking.callbacks.RoomStreamController.Companion.forwardError
import app.networking.callbacks.RoomStreamController.Companion.forwardRoomProperties

class RoomPropertiesResponseAck(
    private val av: PrivatorCoreAV,
    private val tag: String,
    private val _object2Emit: Any?,
    timeout: Long,
    private val controller: RoomStreamController,
    private val errorController: RoomStreamController
) : AckWithTimeout(timeout) {

    override fun call(vararg args: Any?) {
        if (!firstAnswer(args)) return
        try {
            /** Throw an exception if the response failed to reach the server */
            if (args.firstOrNull() is NoAck)
                throw Exception("Server response timed out!!")

            /** Throw an exception if response is null */
            if (args.isEmpty() || args.size == 1 && args[0] == null)
                throw Throwable("response is null!!")

            // The match uses equality, so only the String "success" or the Boolean true succeed;
            // "true" as a string, or false, falls to the error branch.
            val properties: RoomProperties = when (args[0]) {

                "success" -> {
                    /** Log message received */
                    av.networkLogger?.onMessageReceived(
                        "com.privator.core_av",
                        av.gson.toJson(args)
                    )

                    /** Parsing arguments */
                    av.gson.fromJson(
                        args[1].toString(),
                        RoomProperties::class.java
                    )
                }

                true -> {

                    /** Log message received */
                    av.networkLogger?.onMessageReceived(
                        "com.privator.core_av",
                        av.gson.toJson(args)
                    )

                    /** Parsing arguments */
                    av.gson.fromJson(
                        args[1].toString(),
                        RoomProperties::class.java
                    )
                }
                else -> {
                    // For [false, "room full"] this forwards "room full". A reply with only one
                    // non-null value makes args[1] throw, and that exception's message is
                    // forwarded instead.
                    throw Throwable(args[1] as? String)
                }
            }

            controller.forwardRoomProperties(properties)

        } catch (t: Throwable) {

            SocketEventLogger.logError(tag, t, _object2Emit, args)

            /** Forwarding error through callbacks */
            errorController.forwardError(
                t.message ?: "Failed to convert response from server"
            )
        }

    }
}
