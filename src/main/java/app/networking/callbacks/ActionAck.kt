/*
 * Handles the server's acknowledgement of one emitted action and accepts only a single non-null
 * reply, reporting through onSuccess or onFailure posted via controller.runOnMainThread. Failures,
 * including NoAck timeouts and parse errors, are logged with the tag, the emitted object and the
 * raw arguments before onFailure runs.
 */
package app.networking.callbacks

import app.av.connection.SocketEventLogger
import com.privator.core_av.PrivatorCoreAV
import com.google.gson.reflect.TypeToken
import app.av.connection.AckWithTimeout
import app.av.connection.NoAck

class ActionAck(
    private val av: PrivatorCoreAV,
    private val tag: String,
    private val _object2Emit: Any?,
    timeout: Long,
    private val controller: RoomStreamController,
    private val onSuccess: () -> Unit,
    controller2: RoomStreamController,
    private val onFailure: (String?) -> Unit
) : AckWithTimeout(timeout) {
    override fun call(vararg args: Any?) {
        // Runs only when firstAnswer(args) returns true; otherwise the call is dropped with no log
        // and no callback.
        if (!firstAnswer(args)) return

        try {
            /** Throw an exception if the response failed to reach the server */
            if (args.firstOrNull() is NoAck)
                throw Exception("Server response timed out!!")

            /** Throw an exception if response is null */
            if (args.isEmpty() || args.size == 1 && args[0] == null)
                throw Throwable("response is null!!")

            // After the null check above, a non-null first value still fails when more values
            // follow. For example ["err", "denied"] reports "denied", and a non-String second
            // value falls back to the default failure text.
            if (args.size != 1 || args[0] == null) throw Throwable(args[1] as? String)

            /** Log message received */
            av.networkLogger?.onMessageReceived(
                "com.privator.core_av",
                av.gson.toJson(args)
            )

            /** Parsing arguments */
            av.gson.fromJson<Any>(args[0].toString(), object : TypeToken<Any>() {}.type)


            /** Forwarding response through callbacks */
            controller.runOnMainThread {
                onSuccess()
            }

        } catch (t: Throwable) {

            SocketEventLogger.logError(tag, t, _object2Emit, args)

            /** Forwarding error through callbacks */
            controller.runOnMainThread {
                onFailure(
                    t.message ?: "Failed to convert response from server"
                )
            }
        }

    }
}
