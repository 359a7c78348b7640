package app.peerconnection.handshake

import com.privator.core_av.Stream

/** A listener to receive events on stream added and removed.
 */
interface StreamListener {
    /**
     * Triggered when a [Stream] is added.
     * @param stream the stream added
     */
    fun onStreamAdded(stream: Stream)
    /**
     * Triggered when a [Stream] is removed.
     * @param stream the stream removed
     */
    fun onStreamRemoved(stream: Stream)
}
