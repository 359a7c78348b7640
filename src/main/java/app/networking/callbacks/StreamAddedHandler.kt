/*
 * Socket listener for a published stream event: it logs the event name and raw arguments, decodes
 * the first argument into a PublishingRequest with Gson and reports its streamId and peerSocket to
 * the observers through onStreamAdded. Any Throwable in that path is logged with the event name
 * and arguments and then reported through the optional onFailure.
 */
package app.networking.callbacks

import app.av.connection.SocketEventLogger.logError
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.PublishingRequest
import com.google.gson.reflect.TypeToken
import io.socket.emitter.Emitter
import org.json.JSONObject

class StreamAddedHandler constructor(
    private val eventName: String,
    private val onFailure: ((String) -> Unit)?,
    private val roomStreamController: RoomStreamController
) : Emitter.Listener {


    private class PublishingRequestTypeToken : TypeToken<PublishingRequest>()

    override fun call(vararg args: Any?) {
        try {
            val coreAV = PrivatorCoreAV.getInstance()!! as PrivatorCoreAV
            coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
            coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
            if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")

            val data = (if (args.isEmpty())
                null
            else
                coreAV.gson.fromJson<PublishingRequest>(
                    if (args[0] is JSONObject)
                        args[0].toString()
                    else
                        coreAV.gson.toJson(args),
                    PublishingRequestTypeToken().type
                )) as PublishingRequest

            // A request whose streamId or peerSocket is null throws here, so observers are not
            // notified with null values and onFailure runs instead.
            roomStreamController.observers.onStreamAdded(data.streamId!!, data.peerSocket!!)

        } catch (error: Throwable) {
            logError(eventName, error, null, args)
            onFailure?.invoke("Failed to convert response from server")
        }
    }
}
