/*
 * Chooses the negotiation role for one peer connection and starts it. Each call creates a new
 * handler that shares the same connection, constraints, bandwidth strategy and listener.
 */
package app.peerconnection.sdp

import app.peerconnection.handshake.HandshakeListener
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class SdpNegotiator(
    private val peerConnection: PeerConnection,
    private val peerConnectionMediaConstraints: MediaConstraints,
    private val bandwidthStrategy: AbstractBandwidthThrottlingStrategy?,
    private val peerConnectionHandshakeListener: HandshakeListener
) : SdpNegotiationCallback {

    override fun startOffer() {
        // No description is passed, so the handler creates an offer. The first set-success then
        // sends that offer to the listener.
        OfferSdpHandler(peerConnection, peerConnectionMediaConstraints, bandwidthStrategy, peerConnectionHandshakeListener).setDescription()
    }

    override fun startAnswer(description: SessionDescription?) {
        // A non-null description is set as the remote description first. An answer is then
        // created, unless that description is already an answer.
        AnswerSdpHandler(peerConnection, peerConnectionMediaConstraints, bandwidthStrategy, peerConnectionHandshakeListener).setDescription(description)
    }
}
