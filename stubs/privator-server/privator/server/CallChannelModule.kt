/*
 * Part of the privator-server stand-in: the Privator call channel on the server's /sdk/socket. Requests come in
 * Request{header, body} envelopes and are answered with Response{status, data, error} acks; pushes are Responses
 * too. A user's channel socket authenticates (socket:authenticate with appId and userAlias) and dials, answers,
 * declines, stops and joins rooms (room:*); each call's host socket, opened on the same path with ?token=<jwt>, gets
 * the media room token (tokenReceived, minted by the MediaHost) and hears who connects and disconnects. Events named
 * in relayedEvents are passed on to the others of the sender's rooms. A user with no channel socket when rung gets
 * the call push the server would send through FCM, kept in [pushes].
 */
package privator.server

import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.SocketIOClient
import com.google.gson.Gson
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class CallChannelModule(
    private val appIds: Set<String>,
    private val relayedEvents: Set<String> = setOf(POINTER_EVENT)
) : ServerModule {

    /** A room (a call): its members' statuses, as the SDK names them (invited, answered, declined, ...). */
    private class Room(val alias: String, val initiator: String, val options: Map<String, Any?>) {
        val members = LinkedHashMap<String, String>()
        /** Host sockets connected to the call, with their users. */
        val hosts = LinkedHashMap<UUID, String>()
        val answered get() = members.filter { it.value == "answered" }.keys
    }

    private class HostToken(val room: Room, val alias: String)

    private lateinit var server: PrivatorServer
    private val users = ConcurrentHashMap<String, SocketIOClient>()
    private val rooms = ConcurrentHashMap<String, Room>()
    private val tokens = ConcurrentHashMap<String, HostToken>()
    private val hostOf = ConcurrentHashMap<UUID, Room>()

    /** Call pushes (JSON payloads, as FCM would carry them) for each user who was rung while offline. */
    val pushes = ConcurrentHashMap<String, MutableList<String>>()

    /** The users whose channel socket is connected and authenticated. */
    val online: Set<String> get() = users.keys

    /** Sends [event] to [alias]'s channel socket, when she is signed in. */
    fun send(alias: String, event: String, data: Any?) {
        users[alias]?.sendEvent(event, data)
    }

    /** The URL that joins the room [roomAlias] (room:join_url). */
    fun joinUrl(roomAlias: String) = "${server.baseUrl}/join/$roomAlias"

    override fun install(server: PrivatorServer) {
        this.server = server
        val channel = server.channel
        on("socket:authenticate") { client, body, ack -> authenticate(client, body, ack) }
        on("room:create") { client, body, ack -> create(alias(client), body, ack) }
        on("room:dial_answer") { client, body, ack -> answer(alias(client), room(body), ack) }
        on("room:dial_decline") { client, body, ack -> decline(alias(client), room(body), body["reason"], ack) }
        on("room:dial_stop") { client, body, ack -> stop(alias(client), room(body), body["reason"], ack) }
        on("room:join_url") { client, body, ack -> join(alias(client), rooms[body["url"].toString().substringAfterLast('/')], ack) }
        on("room:upgrade_video") { client, body, ack ->
            val room = room(body) ?: return@on ack.sendAckData(error("404", "room_not_found"))
            ack.sendAckData(success(mapOf("roomAlias" to room.alias, "userAlias" to alias(client))))
            push(room, alias(client), "room:video_upgraded", mapOf("roomAlias" to room.alias, "userAlias" to alias(client)))
        }
        relayedEvents.forEach { event ->
            channel.addEventListener(event, Any::class.java) { client, data, _ -> synchronized(this) { relay(client, event, data) } }
        }
        channel.addConnectListener { client -> synchronized(this) { connectHost(client) } }
        channel.addDisconnectListener { client -> synchronized(this) { disconnect(client) } }
    }

    private fun on(event: String, handler: (SocketIOClient, Map<String, Any?>, AckRequest) -> Unit) =
        server.channel.addEventListener(event, Any::class.java) { client, data, ack ->
            @Suppress("UNCHECKED_CAST")
            val body = (data as? Map<String, Any?>)?.get("body") as? Map<String, Any?> ?: emptyMap()
            synchronized(this) { handler(client, body, ack) }
        }

    private fun alias(client: SocketIOClient): String = client.get<String>(ALIAS) ?: ""

    private fun room(body: Map<String, Any?>) = rooms[body["roomAlias"]]

    private fun authenticate(client: SocketIOClient, body: Map<String, Any?>, ack: AckRequest) {
        val alias = body["userAlias"]?.toString()
        if (body["appId"] !in appIds || alias.isNullOrBlank()) return ack.sendAckData(error("401", "authentication_error", "Unknown app or user"))
        client.set(ALIAS, alias)
        users[alias] = client
        ack.sendAckData(success(mapOf("user" to user(alias), "versioning" to mapOf("deprecated" to false))))
        client.sendEvent("room:active_calls", success(activeCalls(alias)))
    }

    private fun create(caller: String, body: Map<String, Any?>, ack: AckRequest) {
        val options = mapOf("callType" to body["callType"], "record" to (body["record"] ?: false), "duration" to (body["duration"] ?: 0),
            "creationDate" to Instant.now().toString())
        val room = Room(UUID.randomUUID().toString(), caller, options).apply { members[caller] = "answered" }
        (body["callee"] as? List<*>).orEmpty().map { it.toString() }.filter { it != caller }.forEach { room.members[it] = "invited" }
        rooms[room.alias] = room
        ack.sendAckData(success(call(room, caller)))
        room.members.keys.filter { it != caller }.forEach { callee ->
            val socket = users[callee]
            if (socket != null) socket.sendEvent("room:dial_incoming", success(call(room, null)))
            else pushes.getOrPut(callee) { mutableListOf() }
                .add(Gson().toJson(mapOf("event" to "room:dial_incoming", "event_version" to "1.0", "namespace" to "call", "data" to call(room, null))))
        }
    }

    private fun answer(alias: String, room: Room?, ack: AckRequest) {
        if (room == null || room.members[alias] != "invited") return ack.sendAckData(error("404", "room_not_found", "No call rings for $alias"))
        room.members[alias] = "answered"
        ack.sendAckData(success(mapOf("roomAlias" to room.alias, "callHost" to host(room, alias))))
        push(room, alias, "room:dial_answered", mapOf("roomAlias" to room.alias, "userAlias" to alias))
    }

    private fun decline(alias: String, room: Room?, reason: Any?, ack: AckRequest) {
        if (room == null || room.members[alias] != "invited") return ack.sendAckData(error("404", "room_not_found", "No call rings for $alias"))
        room.members[alias] = "declined"
        ack.sendAckData(success(mapOf("roomAlias" to room.alias, "userAlias" to alias)))
        push(room, alias, "room:dial_declined", mapOf("roomAlias" to room.alias, "userAlias" to alias, "reason" to reason))
        if (room.answered.size < 2 && "invited" !in room.members.values) rooms.remove(room.alias)
    }

    /**
     * The user stops dialling or hangs up: a room that nobody answered stops ringing; otherwise the user leaves,
     * and the room is deleted once fewer than two are left in it.
     */
    private fun stop(alias: String, room: Room?, reason: Any?, ack: AckRequest) {
        if (room == null || alias !in room.members) return ack.sendAckData(error("404", "room_not_found", "No call $alias is in"))
        ack.sendAckData(success(mapOf("roomAlias" to room.alias, "userAlias" to alias)))
        val update = mapOf("roomAlias" to room.alias, "userAlias" to alias, "reason" to reason)
        if (alias == room.initiator && room.answered.size < 2) {
            room.members[alias] = "calling_user_disconnected"
            push(room, alias, "room:dial_stopped", update)
            rooms.remove(room.alias)
            return
        }
        room.members[alias] = "calling_user_disconnected"
        if (room.answered.size < 2) {
            push(room, alias, "room:deleted", update)
            rooms.remove(room.alias)
        } else push(room, alias, "room:participant_status_changed", update + ("reason" to "calling_user_disconnected"))
    }

    private fun join(alias: String, room: Room?, ack: AckRequest) {
        if (room == null) return ack.sendAckData(error("404", "room_not_found", "No call at this URL"))
        room.members[alias] = "answered"
        ack.sendAckData(success(call(room, alias)))
    }

    /** A call host socket: it gets the media room token and the users connected before it, and the others hear of it. */
    private fun connectHost(client: SocketIOClient) {
        val jwt = client.handshakeData.getSingleUrlParam("token") ?: return
        val token = tokens.remove(jwt) ?: return client.disconnect()
        val room = token.room
        client.set(ALIAS, token.alias)
        client.sendEvent("tokenReceived", mapOf("token" to server.media.mintToken(room.alias), "roomTypeId" to "routed",
            "recording" to room.options["record"]))
        client.sendEvent("room:connectedUsers", room.hosts.values.associateWith { mapOf("userInfo" to mapOf("alias" to it)) })
        hosts(room, client).forEach { it.sendEvent("room:userConnection", mapOf("userInfo" to mapOf("alias" to token.alias))) }
        room.hosts[client.sessionId] = token.alias
        client.joinRoom(room.alias) // what other modules send to a call goes to this socket.io room
        hostOf[client.sessionId] = room
    }

    private fun disconnect(client: SocketIOClient) {
        val room = hostOf.remove(client.sessionId)
        if (room == null) {
            users.remove(alias(client), client)
            return
        }
        room.hosts.remove(client.sessionId)
        hosts(room, client).forEach { it.sendEvent("room:userDisconnection", mapOf("userInfo" to mapOf("alias" to alias(client)))) }
    }

    /** A custom event goes to the other host sockets of the call, or from a channel socket to the others of its rooms. */
    private fun relay(client: SocketIOClient, event: String, data: Any?) {
        val room = hostOf[client.sessionId]
        if (room != null) return hosts(room, client).forEach { it.sendEvent(event, data) }
        val alias = alias(client)
        rooms.values.filter { alias in it.members }.flatMap { it.members.keys - alias }.toSet()
            .forEach { users[it]?.sendEvent(event, data) }
    }

    private fun hosts(room: Room, client: SocketIOClient) =
        room.hosts.keys.filter { it != client.sessionId }.mapNotNull { server.channel.getClient(it) }

    /** Sends [data] as [event] to the channel sockets of the room's members other than [from] who still take part. */
    private fun push(room: Room, from: String, event: String, data: Map<String, Any?>) =
        room.members.filter { it.key != from && it.value != "declined" && it.value != "calling_user_disconnected" }.keys
            .forEach { users[it]?.sendEvent(event, success(data)) }

    private fun activeCalls(alias: String) = rooms.values.filter { it.members[alias] == "answered" || it.members[alias] == "invited" }
        .map { call(it, null) }

    /** The room as DialCallResponse describes it, with the call host of [alias] when given. */
    private fun call(room: Room, alias: String?) = mapOf("roomAlias" to room.alias, "initiator" to room.initiator, "options" to room.options,
        "users" to room.members.map { (member, status) -> mapOf("user" to user(member), "status" to status) },
        "callHost" to alias?.let { host(room, it) })

    /** A call host for [alias]: this server's socket path, opened with a one-time token. */
    private fun host(room: Room, alias: String): Map<String, Any?> {
        val jwt = UUID.randomUUID().toString()
        tokens[jwt] = HostToken(room, alias)
        return mapOf("jwt" to jwt, "url" to server.baseUrl, "path" to PrivatorServer.CHANNEL_PATH, "query" to "")
    }

    private fun user(alias: String) = mapOf("userAlias" to alias, "status" to "UNKNOWN", "canVideo" to true)

    private fun success(data: Any?) = mapOf("status" to "success", "data" to data)

    private fun error(code: String, reason: String, message: String = reason) =
        mapOf("status" to "error", "error" to mapOf("code" to code, "reason" to reason, "message" to message))

    companion object {
        /** The live pointer's event. */
        const val POINTER_EVENT = "stream:cursor:move"
        private const val ALIAS = "userAlias"
    }
}
