package app.peerconnection.sdp

import app.peerconnection.handshake.HandshakeListener
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Handles the sdp offer generation for a peer connection.
 * @param peerConnection the peer connection.
 * @param peerConnectionMediaConstraints the media constraints to apply.
 * @param peerConnectionHandshakeListener the handshake listener.
 * @param bandwidthStrategy the bandwidth strategy to apply.
 */
internal class OfferSdpHandler(
    private val peerConnection: PeerConnection,
    private val peerConnectionMediaConstraints: MediaConstraints,
    bandwidthStrategy: AbstractBandwidthThrottlingStrategy?,
    peerConnectionHandshakeListener: HandshakeListener
) : SdpHandler(peerConnection, bandwidthStrategy, peerConnectionHandshakeListener) {

    override fun getPeerConnection(): PeerConnection = peerConnection

    /**
     * Offering constraints have been set.
     */
    override fun startNegotiation(description: SessionDescription?) {
        coreAV.logger?.info(1, message = "Create offer")
        coreAV.logger?.debug(1, message = "Create offer with constraints=$peerConnectionMediaConstraints")
        // The description argument is ignored. The offer is built from the constraints alone, and
        // the result arrives in onCreateSuccess.
        getPeerConnection().createOffer(this, peerConnectionMediaConstraints)
    }

    /**
     * Offer description has been created.
     */
    override fun applyLocalDescription(description: SessionDescription?) {
        coreAV.logger?.info(1, message = "Set created-offer as local description")
        coreAV.logger?.debug(1, message = "Set created-offer as local description for ${description?.description}")
        // Once set, the flag is false, so onSetSuccess caps audio bitrate and hands the offer to
        // onSdpReady.
        getPeerConnection().setLocalDescription(this, description)
    }

    // The offering side never sets a received description, so there is nothing to handle.
    override fun handleRemoteDescription(description: SessionDescription?) {}
}
