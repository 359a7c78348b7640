package app.peerconnection.sdp

import org.webrtc.SessionDescription

/**
 * The negotiation callback.
 */
interface SdpNegotiationCallback {
    /**
     * Starts the offer negotiation.
     */
    fun startOffer()
    /**
     * Starts the answer negotiation for the given description.
     */
    fun startAnswer(description: SessionDescription?)
}
