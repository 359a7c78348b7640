/*
 * Listens for a socket event, parses its payload as PubSubFailure and tells controller.observers
 * that its streamId was removed. A JSONObject first argument is parsed from its own string;
 * otherwise the whole args array is serialized and parsed. A null parse result fails the non-null
 * cast and ends in the catch, like any other failure.
 */
package app.networking.callbacks

import app.av.connection.SocketEventLogger
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.PubSubFailure
import com.google.gson.reflect.TypeToken
import io.socket.emitter.Emitter
import org.json.JSONObject

class PubSubFailureListener(
    private val tag: String,
    private val onError: ((String?) -> Unit)?,
    private val controller: RoomStreamController
) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        try {
            val av = PrivatorCoreAV.instance!! as PrivatorCoreAV

            // The tag and raw arguments are logged before validation, so empty payloads are logged
            // too.
            av.networkLogger?.onMessageReceived("com.privator.core_av", tag)
            av.networkLogger?.onMessageReceived(
                "com.privator.core_av", av.gson.toJson(
                    args
                )
            )

            /** Throw an exception if response is null */
            if (args.isEmpty())
                throw Throwable("Response - Server unexpectedly nullable arguments received")

            /** Getting arguments */
            val pubSubFailure = (if (args.isEmpty()) null else av.gson.fromJson<Any>(
                if (args.isNotEmpty() && args[0] is JSONObject) args[0].toString() else av.gson.toJson(
                    args
                ), object : TypeToken<PubSubFailure>() {}.type
            )) as PubSubFailure

            /** Forwarding response through callbacks */
            controller.observers.onStreamRemoved(pubSubFailure.streamId)

        } catch (t: Throwable) {

            // onError gets fixed text rather than t.message and is called directly, not through
            // controller.runOnMainThread; with a null onError the failure is only logged.
            SocketEventLogger.logError(tag, t, null, args)

            /** Forwarding error through callbacks */
            onError?.invoke("Failed to convert response from server")
        }
    }
}
