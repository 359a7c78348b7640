/*
 * Acknowledgement listener with a timeout from AckWithTimeout that acts only on replies
 * firstAnswer lets through. A NoAck first argument becomes a timeout error, while [null],
 * ["success", payload] and [true] replies are logged as received. Any other shape is passed to
 * logError with eventName, the sent data and the arguments.
 */
package app.networking.callbacks

import app.av.connection.SocketEventLogger.logError
import com.privator.core_av.PrivatorCoreAV
import app.av.connection.AckWithTimeout
import app.av.connection.NoAck

/**
 * @suppress
 */
internal class SocketAckHandlerAlt(private val coreAV: PrivatorCoreAV, val eventName: String, private val data: Any?, timeout: Long) : AckWithTimeout(timeout) {

    override fun call(vararg args: Any?) {
        if (!firstAnswer(args)) return

        var response: String? = null
        try {
            if (args.first() is NoAck) throw Exception("Server response timed out!!")
            if (args.isEmpty() || args.size == 1 && args[0] == null) {
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                return
            }

            if (args[0] == "success") {
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                response = "${args[1]}"
                // The parsed value is discarded, so if Gson cannot parse the second element's
                // text, the exception falls into the catch and is logged.
                coreAV.gson.fromJson(response, Any::class.java)
                return
            }

            if (args[0] == true) {
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                response = "${args[0]}"
                coreAV.gson.fromJson(response, Any::class.java)
                return
            }

            throw Throwable(args[1] as? String)

        } catch (error: Throwable) {
            logError(eventName, error, data, args)
            error.message
        }
    }

}
