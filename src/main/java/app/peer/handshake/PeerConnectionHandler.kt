/*
 * Base class that owns one PeerConnection, created in init from the core factory with itself as
 * the observer. Subclasses supply candidate and SDP handling. Incoming LicodeHandshakeMessages are
 * dispatched by type to the abstract methods. Outgoing SDP and candidates are wrapped with the
 * stream id and current peer socket id and sent through statusListener. SDP callbacks are checked
 * against the current peerConnection, so events from a replaced or closed connection are dropped.
 */
package app.peer.handshake

import app.peerconnection.handshake.HandshakeListener
import app.peerconnection.handshake.LicodeHandshakeListener
import app.util.executeOnMain
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.AnswerHandshakeMessage
import com.privator.core_av.networking.internal.models.Candidate
import com.privator.core_av.networking.internal.models.CandidateHandshakeMessage
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.OfferHandshakeMessage
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Handles a peerConnection, forwards outside all its internal events
 */
abstract class PeerConnectionHandler(
    var stream: Stream,
    iceServers: List<PeerConnection.IceServer>?,
    statusListener: LicodeHandshakeListener
) : PeerConnection.Observer, HandshakeListener {

    abstract fun addRemoteCandidate(candidate: Candidate?)
    abstract fun handleAnswer(sessionDescription: SessionDescription?)
    abstract fun createOffer(local: Boolean)
    abstract fun handleOffer(sessionDescription: SessionDescription?)
    abstract fun exit(quietly: Boolean = true)

    var peerSocketId: String? = null
    var connected = false
    open val statusListener: LicodeHandshakeListener = statusListener

    /**
     * Requires PrivatorCoreAV.instance to be set before any handler is built; otherwise
     * construction throws.
     */
    val core = PrivatorCoreAV.instance!! as PrivatorCoreAV
    var peerConnection: PeerConnection? = null

    /**
     * On any creation error the failure is reported on the main thread and peerConnection stays
     * null; subclasses must cope with that.
     */
    init {
        try {
            core.logger?.info(1, "Creating peerConnection...")
            peerConnection =
                    peerConnection ?: core.peerConnectionFactory.createPeerConnection(iceServers, this)
            core.logger?.info(1, "PeerConnection created")
        } catch (e: Throwable) {
            executeOnMain(core.executor) { reportFailure("Failed to create a peerConnection") }
        }
    }

    /**
     * The SDP goes out on the calling thread, unlike candidates, which sendCandidate routes
     * through executeOnMain.
     */
    override fun onSdpReady(peerConnection: PeerConnection, sessionDescription: SessionDescription?) {
        if (peerConnection != this.peerConnection) return
        // Post answer
        this.statusListener.onHandshakeMessage(
            this,
            LicodeHandshakeMessage(stream.streamId, sessionDescription, peerSocketId)
        )
    }

    override fun onSdpError(peerConnection: PeerConnection, errorMessage: String) {
        if (peerConnection != this.peerConnection) return
        reportFailure(errorMessage)
    }

    override fun onDescriptionSet(peerConnection: PeerConnection) {}

    /**
     * peerSocketId is overwritten by every incoming message, so later outgoing messages carry the
     * socket of the last sender. Message types not listed fall through the when and are ignored.
     */
    fun handleHandshakeMessage(licodeHandshakeMessage: LicodeHandshakeMessage) {
        val handshakeMessage = licodeHandshakeMessage.msg
        this.peerSocketId = licodeHandshakeMessage.peerSocket

        core.logger?.info(1, "Received a licodeHandshakeMessage...")
        core.logger?.debug(1, "Received licodeHandshakeMessage for peerSocket= $peerSocketId  with content= $handshakeMessage")
        when (handshakeMessage) {
            is AnswerHandshakeMessage -> handleAnswer(handshakeMessage.getSessionDescription())
            is OfferHandshakeMessage -> handleOffer(handshakeMessage.getSessionDescription())
            is CandidateHandshakeMessage -> addRemoteCandidate(handshakeMessage.candidate)
        }
    }

    /**
     * Default failure path; subclasses may override it to add handling before or instead of
     * notifying the listener.
     */
    open fun reportFailure(errorMessage: String) {
        statusListener.onHandshakeError(this, errorMessage)
    }

    /**
     * Each candidate, including the end-of-candidates marker, is wrapped with the stream id and
     * peer socket id as they are when the main-thread block runs.
     */
    open fun sendCandidate(candidate: Candidate) {
        executeOnMain(core.executor) {
            this.statusListener.onHandshakeMessage(
                this,
                LicodeHandshakeMessage(stream.streamId, candidate, peerSocketId)
            )
        }
    }
}
