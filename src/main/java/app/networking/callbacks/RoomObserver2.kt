package app.networking.callbacks

import app.av.connection.ConnectionObserver
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.RoomProperties
import java.util.HashMap

/**
 * Joins connection, handshake and stream callbacks so one observer type can be registered with
 * ObserverDispatcher for every room event.
 */
interface RoomObserver2 : ConnectionObserver, HandshakeObserver, StreamObserver {
    /**
     * On room connected
     *
     * @param roomProperties Room metadata information
     * @param streams streams in the room
     */
    fun onRoomConnected(roomProperties: RoomProperties, streams: HashMap<String, Stream>)

    /**
     * On disconnected from the room
     */
    fun onRoomDisconnected(reason: String)
}
