/*
 * Concrete handler for one Licode stream. Construction registers a stats command under a random
 * session id and wraps the new peer connection in an SdpNegotiator built with media constraints
 * from receiveAudio and receiveVideo. attachStream records the stream and peer socket, posts
 * adding the media stream to the core thread, then starts a local offer. Incoming offers and
 * answers both go to the negotiator's startAnswer. Remote stream events reach streamListener on
 * the main thread. exit undoes the setup in order: base cleanup, dropping listeners, removing the
 * stats command, then closing the connection.
 */
package app.peer.handshake

import app.peerconnection.handshake.LicodeHandshakeListener
import app.peerconnection.handshake.StreamListener
import app.peerconnection.sdp.SdpNegotiationCallback
import app.peerconnection.sdp.SdpNegotiator
import app.util.executeOnMain
import com.privator.core_av.Stream
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.utils.logging.InternalStatsLogger
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.StatsObserver
import java.util.UUID

internal class LicodePeerConnection(
    stream: Stream,
    iceServers: List<PeerConnection.IceServer>?,
    receiveAudio: Boolean,
    receiveVideo: Boolean,
    strategy: AbstractBandwidthThrottlingStrategy?,
    private var streamListener: StreamListener?,
    statusListener: LicodeHandshakeListener
) : CandidateQueuePeerConnection(stream, iceServers, statusListener) {

    override val statusListener = statusListener

    /**
     * Serves as the key for the stats command, which is registered in init and removed in exit
     * under the same value.
     */
    val sessionId by lazy<String> { UUID.randomUUID().toString() }

    private var sdpHandler: SdpNegotiationCallback? = null

    init {
        // Registers a stats command for this peerConnection
        InternalStatsLogger.addCommand(sessionId) { reporter ->
            peerConnection?.getStats(StatsObserver { reporter(it) }, null)
        }

        // The base init catches creation failures and leaves peerConnection null, so in that case
        // this `!!` throws and construction fails.
        val pc = peerConnection!!
        val mediaConstraints = createMediaConstraints(receiveAudio, receiveVideo)
        sdpHandler = SdpNegotiator(pc, mediaConstraints, strategy, this)
    }

    /**
     * The fields are set on the calling thread, while addStream is only posted. createOffer is
     * then called straight away on the calling thread.
     */
    fun attachStream(stream: Stream, peerSocket: String?) {
        this.stream = stream
        this.peerSocketId = peerSocket

        core.logger?.info(2, "Add stream to peerConnection")
        core.coreThread.post {
            core.logger?.debug(
                2,
                "Adding to peerConnection stream =$stream for peerSocket= $peerSocket"
            )
            // A null media stream is logged and not added, but the offer below is still created.
            if (stream.mediaStream == null) {
                core.logger?.error(1, "MediaStream was null stream= $stream")
                return@post
            }
            try {
                peerConnection?.addStream(stream.mediaStream)
            } catch (t: Throwable) {
                core.logger?.error(1, "MediaStream got removed from peerConnection")
                statusListener.onHandshakeError(this, "MediaStream has been disposed")
            }
        }
        core.logger?.info(2, "Create offer")
        createOffer(true)
    }

    override fun handleAnswer(sessionDescription: SessionDescription?) {
        sdpHandler?.startAnswer(sessionDescription)
    }

    /**
     * Non-local offers do nothing here.
     */
    override fun createOffer(local: Boolean) {
        if (local) sdpHandler?.startOffer()
    }

    override fun onAddStream(stream: MediaStream?) {
        // The remote media stream is stored on the same Stream object that the listener then
        // receives.
        this.stream.mediaStream = stream
        executeOnMain(core.executor) {
            streamListener?.onStreamAdded(this.stream)
        }
    }

    override fun onTrack(transceiver: RtpTransceiver?) { }

    override fun onRemoveStream(stream: MediaStream?) {
        executeOnMain(core.executor) {
            core.logger?.error(1, "MediaStream $stream got removed from peerConnection")
            streamListener?.onStreamRemoved(stream = this.stream)
        }
    }

    /**
     * Offers and answers share one path; the negotiator builds the reply in both cases.
     */
    override fun handleOffer(sessionDescription: SessionDescription?) {
        sdpHandler?.startAnswer(sessionDescription)
    }

    /**
     * Clearing the listeners and sdpHandler makes later stream callbacks notify nobody, and turns
     * handleAnswer, handleOffer and createOffer into no-ops.
     */
    override fun exit(quietly: Boolean) {
        super.exit(quietly)
        streamListener = null
        sdpHandler = null

        InternalStatsLogger.removeCommand(sessionId)

        core.logger?.info(1, "Disposing peerConnection...")
        core.coreThread.post {
            try {
                peerConnection?.close()
                // If close throws, the error is only logged and peerConnection keeps its
                // reference.
                peerConnection = null
                core.logger?.info(1, "PeerConnection disposed")
            } catch (t: Throwable) {
                core.logger?.error(1, "PeerConnection failed to dispose ${t.localizedMessage}")
            }
        }
    }
}
