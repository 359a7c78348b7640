/*
 * Listens for stream update events, parses the payload as StreamUpdate and passes its streamId and
 * config to controller.observers.onStreamConfigChanged. A JSONObject first argument is parsed from
 * its own string; otherwise the whole args array is serialized and parsed.
 */
package app.networking.callbacks

import app.av.connection.SocketEventLogger
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.StreamUpdate
import com.google.gson.reflect.TypeToken
import io.socket.emitter.Emitter
import org.json.JSONObject

class StreamUpdateListener(
    private val tag: String,
    private val onError: ((String?) -> Unit)?,
    private val controller: RoomStreamController
) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        try {
            // Throws when no PrivatorCoreAV instance is set, and the catch then reports it through
            // onError.
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV

            /** Log message received */
            av.networkLogger?.onMessageReceived("com.privator.core_av", tag)
            av.networkLogger?.onMessageReceived(
                "com.privator.core_av",
                av.gson.toJson(args)
            )

            /** Throw an exception if response is null */
            if (args.isEmpty())
                // A null parse result fails the non-null cast below and also ends in the catch.
                throw Throwable("Response - Server unexpectedly nullable arguments received")

            /** Getting arguments */
            val update = (if (args.isEmpty()) null else
                av.gson.fromJson<Any>(
                    if (args.isNotEmpty() && args[0] is JSONObject) args[0].toString() else av.gson.toJson(args),
                    object : TypeToken<StreamUpdate>() {}.type
                )) as StreamUpdate

            /** Forwarding response through callbacks */
            controller.observers.onStreamConfigChanged(update.streamId, update.config)

        } catch (t: Throwable) {
            // onError gets fixed text rather than t.message and is called directly, not through
            // the controller.
            SocketEventLogger.logError(tag, t, null, args)

            /** Forwarding error through callbacks */
            onError?.invoke("Failed to convert response from server")
        }
    }
}
