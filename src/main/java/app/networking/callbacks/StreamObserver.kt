package app.networking.callbacks

import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.StreamConfig

/**
 * Removal, stop and peer socket changes may carry a null streamId, while added and config changes
 * always carry one.
 */
interface StreamObserver {
    /**
     * Carries no stream data and is dispatched like the other events.
     */
    fun onConnected()

    /**
     * Called when remote stream is removed
     *
     * @param streamId The other stream id
     */
    fun onStreamRemoved(streamId: String?)

    /**
     * On stream added
     */
    fun onStreamAdded(streamId: String, peerSocket: String)

    /**
     * On stream received
     */
    fun onStreamReceived(stream: Stream)

    /**
     * On peer socket changed
     */
    fun onPeerSocketChanged(streamId: String?, peerSocket: String)

    /**
     * On stream stopped
     */
    fun onStreamStopped(streamId: String?)

    /**
     * Called when the stream is updated.
     *
     * @param streamId     The other stream id
     * @param streamConfig Information about the other stream
     */
    fun onStreamConfigChanged(streamId: String, streamConfig: StreamConfig)
}
