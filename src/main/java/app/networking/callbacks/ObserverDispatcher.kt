/*
 * Fans out room, stream, connection and handshake events. The class is itself a RoomObserver2, so
 * one instance can be registered with an event source, and as a ConnectionNotifier it relays each
 * call to the observers it holds. Every override wraps its loop in a block handed to
 * coreAV.executor.executeOnMain, so that helper decides the thread and timing of delivery.
 */
package app.networking.callbacks

import app.av.connection.ConnectionNotifier
import app.util.executeOnMain
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.RoomProperties
import com.privator.core_av.networking.internal.models.StreamConfig
import java.util.HashMap

/**
 * Forwards every room and stream event to all registered observers through the core executor.
 */
abstract class ObserverDispatcher : ConnectionNotifier<RoomObserver2>(), RoomObserver2 {

    override fun onStreamAdded(streamId: String, peerSocket: String) {
        // The observers collection is read inside the block, so the recipients are whatever the
        // notifier holds when executeOnMain runs it, not when this method was called.
        coreAV.executor.executeOnMain { for (observer in observers) observer.onStreamAdded(streamId, peerSocket) }
    }

    override fun onStreamReceived(stream: Stream) {
        coreAV.executor.executeOnMain { for (observer in observers) observer.onStreamReceived(stream) }
    }

    override fun onPeerSocketChanged(streamId: String?, peerSocket: String) {
        // A null streamId is passed through unchanged, so each observer must handle it, as the
        // StreamObserver signature allows.
        coreAV.executor.executeOnMain { for (observer in observers) observer.onPeerSocketChanged(streamId, peerSocket) }
    }

    override fun onStreamStopped(streamId: String?) {
        coreAV.executor.executeOnMain { for (observer in observers) observer.onStreamStopped(streamId) }
    }

    override fun onStreamConfigChanged(streamId: String, streamConfig: StreamConfig) {
        coreAV.executor.executeOnMain { for (observer in observers) observer.onStreamConfigChanged(streamId, streamConfig) }
    }

    override fun onHandshakeMessage(licodeHandshakeMessage: LicodeHandshakeMessage) {
        coreAV.executor.executeOnMain { for (observer in observers) observer.onHandshakeMessage(licodeHandshakeMessage) }
    }

    override fun onRoomConnected(roomProperties: RoomProperties, streams: HashMap<String, Stream>) {
        // The same streams map instance reaches every observer in turn, so changes one observer
        // makes to it are seen by the observers called after it.
        coreAV.executor.executeOnMain { for (observer in observers) observer.onRoomConnected(roomProperties, streams) }
    }

    override fun onRoomDisconnected(reason: String) {
        coreAV.executor.executeOnMain { for (observer in observers) observer.onRoomDisconnected(reason) }
    }

    override fun onStreamRemoved(streamId: String?) {
        coreAV.executor.executeOnMain { for (observer in observers) observer.onStreamRemoved(streamId) }
    }

    override fun onConnected() {
        coreAV.executor.executeOnMain { for (observer in observers) observer.onConnected() }
    }
}
