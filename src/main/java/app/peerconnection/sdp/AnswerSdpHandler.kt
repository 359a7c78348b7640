package app.peerconnection.sdp

import app.peerconnection.handshake.HandshakeListener
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Handles the sdp answer generation for a peer connection.
 * @param peerConnection the peer connection.
 * @param peerConnectionMediaConstraints the media constraints to apply.
 * @param peerConnectionHandshakeListener the handshake listener.
 * @param bandwidthStrategy the bandwidth strategy to apply.
 */
internal class AnswerSdpHandler(
    private val peerConnection: PeerConnection,
    private val peerConnectionMediaConstraints: MediaConstraints,
    bandwidthStrategy: AbstractBandwidthThrottlingStrategy?,
    peerConnectionHandshakeListener: HandshakeListener
) : SdpHandler(peerConnection, bandwidthStrategy, peerConnectionHandshakeListener) {

    override fun getPeerConnection(): PeerConnection = peerConnection

    /**
     * Sets the received description as remote description.
     * @param description the sdp description
     */
    override fun startNegotiation(description: SessionDescription?) {
        // Both log lines hold the same text; only the debug line adds the full SDP.
        coreAV.logger?.info(1, message = "Set received-${description?.type} as remote description")
        coreAV.logger?.debug(1, message = "Set received-${description?.type} as remote description for ${description?.description}")
        // This handler is the observer, so onSetSuccess runs with the remote flag set and calls
        // handleRemoteDescription.
        getPeerConnection().setRemoteDescription(this, description)
    }

    /**
     * Local description has been created.
     * @param description the sdp description
     */
    override fun applyLocalDescription(description: SessionDescription?) {
        coreAV.logger?.info(1, message = "Set created-answer as local description")
        coreAV.logger?.debug(1, message = "Set created-answer as local description for ${description?.description}")
        // Success arrives with the flag cleared, so the answer is capped and passed to onSdpReady.
        getPeerConnection().setLocalDescription(this, description)
    }

    /**
     * Creates the answer unless the description is already an answer.
     * @param description the sdp description
     */
    override fun handleRemoteDescription(description: SessionDescription?) {
        // A received answer needs no reply; the exchange stops after onDescriptionSet.
        if (description?.type == SessionDescription.Type.ANSWER) return
        coreAV.logger?.info(1, message = "Create answer")
        coreAV.logger?.debug(1, message = "Create answer with constraints=$peerConnectionMediaConstraints")
        // The created answer comes back through onCreateSuccess and is applied as local.
        getPeerConnection().createAnswer(this, peerConnectionMediaConstraints)
    }
}
