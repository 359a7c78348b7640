package app.peerconnection.handshake

import app.peer.handshake.PeerConnectionHandler
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage

/**
 * Listener for Licode Handshake.
 */
interface LicodeHandshakeListener {
    /**
     * Triggered before any signaling handshake with licode is started.
     */
    fun onHandshakeStarted(handler: PeerConnectionHandler)
    /**
     * Triggered when a new message (sdp or ice candidate) must be sent to Licode.
     * @param message the handshake message to sent.
     */
    fun onHandshakeMessage(handler: PeerConnectionHandler, message: LicodeHandshakeMessage)
    /**
     * Triggered when Licode has confirmed the reception of the last handshake message.
     */
    fun onHandshakeCompleted(handler: PeerConnectionHandler)
    /**
     * Triggered if any error happens during handshake.
     */
    fun onHandshakeError(handler: PeerConnectionHandler, error: String)
}
