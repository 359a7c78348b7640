/*
 * Formats a failed socket event into one multi-line text block and reports it to the core's
 * network logger under the core's tag.
 */
package app.av.connection

import com.privator.core_av.PrivatorCoreAV
import app.av.connection.NoAck
import org.json.JSONObject

object SocketEventLogger {
    fun logError(event: String, exception: Throwable, request: Any?, vararg args: Any?) {
        val coreAV = PrivatorCoreAV.getInstance()!! as PrivatorCoreAV
        // args must be non-empty, because first() throws on an empty array. A request that is not
        // a JSONObject is wrapped under a "request" key.
        val message = """
                Event error failed!!!!:
                event = $event
                error_message = $exception
                request = ${request as? JSONObject ?: JSONObject().put("request", request)}
                response = ${if (args.first() is NoAck) "NoAck" else coreAV.gson.toJson(args)}
                """
        coreAV.networkLogger?.onError("com.privator.core_av", message)
    }
}
