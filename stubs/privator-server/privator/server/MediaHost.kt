/*
 * Part of the privator-server stand-in: the call host that media rooms join, speaking the Licode-style signalling
 * of the SDK's rooms over socket.io (token, publish / subscribe with offer, answer and candidates, stream added and
 * removed, stream config, recording and broadcast). No media flows: answers are written from the offers.
 */
package privator.server

import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class MediaHost(val port: Int = PrivatorServer.freePort()) {

    /** One room on the host, a ROUTED one (media goes through the host). */
    class Room(val id: String) {
        val clients: MutableSet<UUID> = ConcurrentHashMap.newKeySet()
        /** Published streams by id, as the room properties and onAddStream carry them. */
        val streams = ConcurrentHashMap<String, MutableMap<String, Any?>>()
        val owners = ConcurrentHashMap<String, UUID>()
        val recordings = ConcurrentHashMap<String, String>()
        val broadcasts = ConcurrentHashMap<String, String>()
    }

    private class Token(val room: Room, val signature: String)

    private val server = SocketIOServer(PrivatorServer.config(port, "/socket.io"))
    private val tokens = ConcurrentHashMap<String, Token>()
    /** The room of each token minted, by its signature (a token is spent on joining, its signature stays valid). */
    private val issued = ConcurrentHashMap<String, Room>()
    private val rooms = ConcurrentHashMap<String, Room>()
    private val roomOf = ConcurrentHashMap<UUID, Room>()
    private val ids = AtomicLong(System.currentTimeMillis() % 1_000_000 * 1000)

    /** Every signalling message the host received, "event streamId type" (for a look at the handshake). */
    val signalling: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun room(id: String): Room? = rooms[id]

    /** The room a token minted here admits to, or null for a token that isn't one of them. */
    fun roomOf(token: String): Room? = runCatching {
        issued[org.json.JSONObject(String(Base64.getDecoder().decode(token))).getString("signature")]
    }.getOrNull()

    /**
     * A room token (Base64 JSON, as the SDK decodes it) that admits one participant to room [roomId]; [host] is the
     * name the participant reaches this host by (one socket.io client shares a connection per host name).
     */
    fun mintToken(roomId: String, host: String = PrivatorServer.HOST): String {
        val room = rooms.getOrPut(roomId) { Room(roomId) }
        val tokenId = UUID.randomUUID().toString()
        val signature = UUID.randomUUID().toString().replace("-", "")
        tokens[tokenId] = Token(room, signature)
        issued[signature] = room
        val json = """{"tokenId":"$tokenId","host":"$host:$port","secure":false,"signature":"$signature","socketPath":""}"""
        return Base64.getEncoder().encodeToString(json.toByteArray())
    }

    fun start() {
        on("token") { client, data, ack -> join(client, data, ack) }
        on("publish") { client, data, ack -> publish(client, data, ack) }
        on("unpublish") { client, data, ack -> unpublish(client, str(data["id"]), ack) }
        on("subscribe") { client, data, ack -> ack.sendAckData(roomOf[client.sessionId]?.streams?.containsKey(str(data["streamId"] ?: data["id"])) == true) }
        on("unsubscribe") { _, _, ack -> ack.sendAckData(true) }
        on("signaling_message") { client, data, _ -> signal(client, data) }
        on("streamUpdateConfig") { client, data, _ -> updateConfig(client, data) }
        on("startRecorder") { client, data, ack -> record(client, str(data["to"]), ack) }
        on("stopRecorder") { client, data, ack ->
            val id = str(data["id"])
            if (roomOf[client.sessionId]?.recordings?.remove(id) != null) ack.sendAckData(id) else ack.sendAckData(null, "Unknown recording $id")
        }
        on("startBroadcast") { client, data, ack -> broadcast(client, str(data["to"]), ack) }
        on("stopBroadcast") { client, data, ack ->
            val id = str(data["id"])
            if (roomOf[client.sessionId]?.broadcasts?.remove(id) != null) ack.sendAckData(id) else ack.sendAckData(null, "Unknown broadcast $id")
        }
        server.addDisconnectListener { client -> leave(client) }
        server.start()
        upgrades = PrivatorServer.nudgeUpgrades(server)
    }

    private var upgrades: java.util.concurrent.ScheduledExecutorService? = null

    fun stop() {
        upgrades?.shutdownNow()
        server.stop()
    }

    private fun on(event: String, handler: (SocketIOClient, Map<String, Any?>, AckRequest) -> Unit) =
        server.addEventListener(event, Any::class.java) { client, data, ack -> handler(client, fields(data), ack) }

    /** An event's payload: a JSON object, or a bare value (a stream id) under "id". */
    @Suppress("UNCHECKED_CAST")
    private fun fields(data: Any?) = data as? Map<String, Any?> ?: mapOf("id" to data)

    private fun str(value: Any?) = value?.toString() ?: ""

    private fun join(client: SocketIOClient, data: Map<String, Any?>, ack: AckRequest) {
        val token = tokens.remove(str(data["tokenId"]))
        if (token == null || token.signature != data["signature"]) {
            ack.sendAckData("error", "Invalid token")
            return
        }
        val room = token.room
        room.clients.add(client.sessionId)
        roomOf[client.sessionId] = room
        client.joinRoom(room.id)
        ack.sendAckData("success", mapOf(
            "id" to room.id, "clientId" to client.sessionId.toString(), "sessionId" to client.sessionId.toString(),
            "p2p" to false, "defaultVideoBW" to 300, "maxVideoBW" to 300, "iceServers" to emptyList<Any>(),
            "streams" to room.streams.values.toList()))
    }

    private fun publish(client: SocketIOClient, data: Map<String, Any?>, ack: AckRequest) {
        val room = roomOf[client.sessionId] ?: return ack.sendAckData(null, "Not in a room")
        val id = ids.incrementAndGet().toString()
        val stream = HashMap(data).apply { put("id", id); remove("to"); remove("streamId") }
        room.streams[id] = stream
        room.owners[id] = client.sessionId
        ack.sendAckData(id)
        others(room, client).forEach { it.sendEvent("onAddStream", stream) }
    }

    private fun unpublish(client: SocketIOClient, id: String, ack: AckRequest?) {
        val room = roomOf[client.sessionId]
        if (room == null || room.owners[id] != client.sessionId) {
            ack?.sendAckData(null, "Unknown stream $id")
            return
        }
        room.streams.remove(id)
        room.owners.remove(id)
        ack?.sendAckData(true)
        others(room, client).forEach { it.sendEvent("onRemoveStream", mapOf("id" to id)) }
    }

    private fun leave(client: SocketIOClient) {
        val room = roomOf.remove(client.sessionId) ?: return
        room.owners.filterValues { it == client.sessionId }.keys.forEach { unpublish(client, it, null) }
        room.clients.remove(client.sessionId)
    }

    /** Answers offers (a publisher's for its own stream, a subscriber's for another's) and sends a host candidate. */
    @Suppress("UNCHECKED_CAST")
    private fun signal(client: SocketIOClient, data: Map<String, Any?>) {
        val streamId = str(data["streamId"] ?: data["peerId"])
        val msg = (data["msg"] ?: data["mess"]) as? Map<String, Any?> ?: return
        signalling.add("signaling_message $streamId ${msg["type"]}")
        val room = roomOf[client.sessionId] ?: return
        if (msg["type"] != "offer" || !room.streams.containsKey(streamId)) return
        val own = room.owners[streamId] == client.sessionId
        val answer = SdpAnswer.answer(str(msg["sdp"]), if (own) null else streamId)
        client.sendEvent("signaling_message_erizo", mapOf("streamId" to streamId, "mess" to mapOf("type" to "answer", "sdp" to answer)))
        client.sendEvent("signaling_message_erizo", mapOf("streamId" to streamId, "mess" to mapOf("type" to "candidate",
            "candidate" to mapOf("sdpMLineIndex" to 0, "sdpMid" to SdpAnswer.firstMid(answer), "candidate" to SdpAnswer.hostCandidate(port)))))
    }

    private fun updateConfig(client: SocketIOClient, data: Map<String, Any?>) {
        val room = roomOf[client.sessionId] ?: return
        val id = str(data["streamId"])
        val config = data["config"] as? Map<*, *> ?: return
        room.streams[id]?.apply {
            put("audioMuted", config["audioMuted"]); put("videoMuted", config["videoMuted"]); put("screen", config["screen"])
        }
        others(room, client).forEach { it.sendEvent("onUpdateStreamConfig", data) }
    }

    private fun record(client: SocketIOClient, streamId: String, ack: AckRequest) {
        val room = roomOf[client.sessionId]
        when {
            room == null || !room.streams.containsKey(streamId) -> ack.sendAckData(null, "Unknown stream $streamId")
            else -> ids.incrementAndGet().toString().let { room.recordings[it] = streamId; ack.sendAckData(it) }
        }
    }

    private fun broadcast(client: SocketIOClient, streamId: String, ack: AckRequest) {
        val room = roomOf[client.sessionId]
        when {
            room == null || !room.streams.containsKey(streamId) -> ack.sendAckData(true, "Unknown stream $streamId")
            else -> ids.incrementAndGet().toString().let { room.broadcasts[it] = streamId; ack.sendAckData(false, it) }
        }
    }

    private fun others(room: Room, client: SocketIOClient) =
        room.clients.filter { it != client.sessionId }.mapNotNull { server.getClient(it) }
}
