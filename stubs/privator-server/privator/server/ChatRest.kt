/*
 * Part of the privator-server stand-in: the chat REST the chat SDK calls under /rest/. A user's chat token, issued
 * by the in-process chat service (the com.twilio.chat stand-in), and the 1:1 chat channel of a set of users, made
 * (or found) there under its room key: the users' aliases sorted and joined by '#'. Only [appId] is let in.
 * With the call channel [calls], a chat made or written to tells its other users' apps to start their chat
 * (user:authenticate_twilio_chat), as the SDK starts its chat module lazily when calls are on.
 */
package privator.server

import com.twilio.chat.ChatService
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.QueryStringDecoder
import org.json.JSONObject

class ChatRest(private val appId: String, private val calls: CallChannelModule? = null) : ServerModule {

    override fun install(server: PrivatorServer) {
        server.routes.add("GET", AUTH_PATH) { auth(it) }
        server.routes.add("POST", CREATE_PATH) { create(it) }
        if (calls != null) ChatService.addWebhook { roomKey, author, members -> startChat(roomKey, members - author) }
    }

    /** Tells [aliases] over the call channel to start the chat [roomKey]. */
    private fun startChat(roomKey: String, aliases: List<String>) = aliases.forEach {
        calls?.send(it, CHAT_EVENT, mapOf("data" to mapOf("channelUniqueName" to roomKey)))
    }

    /** {"chat_auth":{"token":...}} for the alias that ends the path; the app id comes as header apiKey. */
    private fun auth(request: FullHttpRequest): FullHttpResponse {
        if (request.headers().get("apiKey") != appId) return error(HttpResponseStatus.UNAUTHORIZED, "Unknown app")
        val alias = QueryStringDecoder(request.uri()).path().removePrefix(AUTH_PATH)
        if (alias.isBlank() || alias.contains('/')) return error(HttpResponseStatus.NOT_FOUND, "No alias")
        val token = ChatService.issueToken(alias)
        return HttpRoutes.json(HttpResponseStatus.OK, JSONObject().put("chat_auth", JSONObject().put("token", token)).toString())
    }

    /** {"chat": roomKey} for the body {requester, users:[alias]}; the app id comes as header appid. */
    private fun create(request: FullHttpRequest): FullHttpResponse {
        if (request.headers().get("appid") != appId) return error(HttpResponseStatus.UNAUTHORIZED, "Unknown app")
        val body = runCatching { JSONObject(request.content().toString(Charsets.UTF_8)) }.getOrNull()
        val requester = body?.optString("requester").orEmpty()
        val users = body?.optJSONArray("users")?.let { array -> (0 until array.length()).map { array.optString(it) } }.orEmpty()
        if (requester.isBlank() || users.isEmpty() || users.any { it.isBlank() })
            return error(HttpResponseStatus.BAD_REQUEST, "A chat needs a requester and users")
        val aliases = (users + requester).distinct().sorted()
        val roomKey = aliases.joinToString("#")
        ChatService.createChannel(roomKey, aliases)
        startChat(roomKey, aliases - requester)
        return HttpRoutes.json(HttpResponseStatus.OK, JSONObject().put("chat", roomKey).toString())
    }

    private fun error(status: HttpResponseStatus, message: String) =
        HttpRoutes.json(status, JSONObject().put("error", JSONObject().put("message", message)).toString())

    companion object {
        const val AUTH_PATH = "/rest/widget/chat/auth/"
        const val CREATE_PATH = "/rest/sdk/chat/create"
        const val CHAT_EVENT = "user:authenticate_twilio_chat"
    }
}
