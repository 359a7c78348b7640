/*
 * Stand-in for the Privator servers (not served by any registry): a small working replacement on 127.0.0.1.
 * One host:port (baseUrl) carries the SDK's channel socket (socket.io at /sdk/socket, Engine.IO 3) and plain HTTP
 * routes in front of it (HttpRoutes); the call host that media rooms join is a MediaHost of its own, reached
 * through the room tokens it mints. Each concern lives in its own file and is installed as a ServerModule.
 */
package privator.server

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOChannelInitializer
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.Transport
import com.corundumstudio.socketio.protocol.Packet
import com.corundumstudio.socketio.protocol.PacketType
import com.corundumstudio.socketio.transport.NamespaceClient
import io.netty.channel.Channel
import java.net.ServerSocket
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** A piece of the server (channel events, REST routes, ...) that adds itself when the server starts. */
fun interface ServerModule {
    fun install(server: PrivatorServer)
}

class PrivatorServer(val port: Int = freePort()) {
    val baseUrl: String get() = "http://$HOST:$port"

    /** Plain HTTP routes served beside the socket.io paths, e.g. /rest/... */
    val routes = HttpRoutes()

    /** The SDK's channel socket, for the channel module's listeners. */
    val channel = SocketIOServer(config(port, CHANNEL_PATH)).apply { setPipelineFactory(Pipeline(routes)) }

    /** The call host that media rooms join (Licode-style signalling). */
    val media = MediaHost()

    private var upgrades: ScheduledExecutorService? = null

    fun start(vararg modules: ServerModule): PrivatorServer {
        modules.forEach { it.install(this) }
        channel.start()
        upgrades = nudgeUpgrades(channel)
        media.start()
        return this
    }

    /** The call whose host socket [client] is (CallChannelModule puts each in the socket.io room of its call). */
    fun callOf(client: SocketIOClient): String? = client.allRooms.firstOrNull { it.isNotEmpty() }

    /** Sends [event] from the host socket [from] to the others connected to its call. */
    fun sendToCall(from: SocketIOClient, event: String, data: Any?) {
        callOf(from)?.let { channel.getRoomOperations(it).sendEvent(event, from, data) }
    }

    fun stop() {
        media.stop()
        upgrades?.shutdownNow()
        channel.stop()
    }

    /** Puts the HTTP routes in front of the socket.io handlers; requests under the socket.io path pass through. */
    private class Pipeline(private val routes: HttpRoutes) : SocketIOChannelInitializer() {
        override fun initChannel(ch: Channel) {
            super.initChannel(ch)
            ch.pipeline().addBefore(PACKET_HANDLER, "httpRoutes", routes.handler(CHANNEL_PATH))
        }
    }

    companion object {
        const val HOST = "127.0.0.1"
        const val CHANNEL_PATH = "/sdk/socket"
        /** The largest request body taken (a file uploaded to the storage). */
        const val MAX_UPLOAD = 16 * 1024 * 1024

        fun freePort(): Int = ServerSocket(0).use { it.localPort }

        /**
         * What an Engine.IO server does while a client upgrades to WebSocket: it answers the client's long poll with a
         * NOOP every 100 ms until the upgrade is done. netty-socketio sends a single NOOP on the probe, and a poll that
         * the client sends after it waits until the session times out, with the client's messages held behind it.
         */
        internal fun nudgeUpgrades(server: SocketIOServer): ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { Thread(it, "upgrade-noop").apply { isDaemon = true } }.apply {
                scheduleWithFixedDelay({
                    runCatching {
                        server.allClients.map { (it as NamespaceClient).baseClient }.distinct()
                            .filter { it.currentTransport == Transport.POLLING }
                            .forEach { it.send(Packet(PacketType.NOOP), Transport.POLLING) }
                    }
                }, 100, 100, TimeUnit.MILLISECONDS)
            }

        internal fun config(port: Int, path: String) = Configuration().apply {
            hostname = HOST
            this.port = port
            context = path
            maxHttpContentLength = MAX_UPLOAD
        }
    }
}
