/*
 * Handles the acknowledgement of a request that answers with a string: the first reply value is
 * parsed with Gson into a String and handed to onSuccess. Timeouts, null replies, parse errors and
 * server errors go to onFailure. Both callbacks are posted through controller.runOnMainThread.
 */
package app.networking.callbacks

import app.av.connection.SocketEventLogger
import com.privator.core_av.PrivatorCoreAV
import app.av.connection.AckWithTimeout
import app.av.connection.NoAck

class RoomPropertiesAck(
    private val av: PrivatorCoreAV,
    private val tag: String,
    timeout: Long,
    private val controller: RoomStreamController,
    private val onSuccess: (String?) -> Unit,
    controller1: RoomStreamController,
    private val onFailure: (String?) -> Unit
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

            // A null first value with more values following is a server error carrying args[1]:
            // [null, "no room"] reports "no room". A non-null first value succeeds even if more
            // values follow, and those extra values are ignored.
            if (args[0] == null) throw Throwable(args[1] as? String)

            /** Log message received */
            av.networkLogger?.onMessageReceived(
                "com.privator.core_av",
                av.gson.toJson(args)
            )

            /** Parsing arguments */
            val token: String = av.gson.fromJson(
                args[0].toString(),
                String::class.java
            )


            /** Forwarding response through callbacks */
            controller.runOnMainThread {
                onSuccess(token)
            }

        } catch (t: Throwable) {
            // No emitted object is passed to the error log here.
            SocketEventLogger.logError(tag, t, null, args)

            /** Forwarding error through callbacks */
            controller.runOnMainThread {
                onFailure(
                    t.message ?: "Failed to convert response from server"
                )
            }
        }
    }
}
