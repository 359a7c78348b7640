package app.peerconnection.handshake

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Listener interface for handshake.
 */
interface HandshakeListener {
    /**
     * Triggered when the sdp description is changed on the peer connection.
     * @param peerConnection the peer connection
     */
    fun onDescriptionSet(peerConnection: PeerConnection)
    /**
     * Triggered on whatever error happens during the sdp description creation or setting.
     * @param peerConnection the peer connection
     * @param error the reported error
     */
    fun onSdpError(peerConnection: PeerConnection, error: String)
    /**
     * Triggered when the sdp description is ready to be sent to the client.
     * @param peerConnection the peer connection
     * @param description the sdp description
     */
    fun onSdpReady(peerConnection: PeerConnection, description: SessionDescription?)
}
