/*
 * Socket event listener that records the event name and the Gson-serialized arguments with the
 * network logger, decodes the first argument into a LicodeHandshakeMessage and forwards it to the
 * controller's observers via onHandshakeMessage. Failures anywhere inside call, including a null
 * core instance, end in logError with the event name and args, then in onFailure if one was given.
 */
package app.networking.callbacks

import app.av.connection.SocketEventLogger.logError
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.google.gson.reflect.TypeToken
import io.socket.emitter.Emitter
import org.json.JSONObject

internal class LicodeHandshakeHandler constructor(
    private val eventName: String,
    private val onFailure: ((String) -> Unit)?,
    private val roomStreamController: RoomStreamController
) : Emitter.Listener {


    private class LicodeHandshakeToken : TypeToken<LicodeHandshakeMessage>()

    override fun call(vararg args: Any?) {
        try {
            val coreAV = PrivatorCoreAV.getInstance()!! as PrivatorCoreAV
            coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
            coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
            // Rejecting empty args up front means the decoding below can read args[0], and the
            // thrown Throwable goes straight to the catch.
            if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")

            val data = (if (args.isEmpty())
                null
            else
                coreAV.gson.fromJson<LicodeHandshakeMessage>(
                    if (args[0] is JSONObject)
                        args[0].toString()
                    else
                        coreAV.gson.toJson(args),
                    LicodeHandshakeToken().type
                )) as LicodeHandshakeMessage

            roomStreamController.observers.onHandshakeMessage(data)

        } catch (error: Throwable) {
            logError(eventName, error, null, args)
            onFailure?.invoke("Failed to convert response from server")
        }
    }
}
