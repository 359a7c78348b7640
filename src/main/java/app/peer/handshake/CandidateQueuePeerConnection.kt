/*
 * Buffers remote ICE candidates in a concurrent queue and feeds them to the peer connection only
 * once it has a remote description. A new remote candidate and the description-set callback each
 * post a drain to the core thread. Connection state changes become handshake listener callbacks on
 * the main thread, and the shared `connected` flag keeps completion from being reported twice and
 * ties CLOSED reports to an earlier connect. Local candidates go out through sendCandidate as soon
 * as they are gathered, and an end marker is sent when gathering completes.
 */
package app.peer.handshake

import app.peerconnection.handshake.LicodeHandshakeListener
import app.util.executeOnMain
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.Candidate
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Implementation of [PeerConnectionHandler].
 * Queues in a buffer ice candidates till peerConnection is ready to consume ice candidates.
 */
internal abstract class CandidateQueuePeerConnection(
    stream: Stream,
    iceServers: List<PeerConnection.IceServer>?,
    statusListener: LicodeHandshakeListener
) : PeerConnectionHandler(stream, iceServers, statusListener) {

    /* Remote candidates wait here until the remote description is set */
    val candidateQueue: Queue<IceCandidate> = ConcurrentLinkedQueue()

    /**
     * Callbacks for any peer connection other than the current one are ignored. The drain is
     * posted to the core thread, the same thread addRemoteCandidate uses, so queueing and draining
     * do not run at the same time.
     */
    override fun onDescriptionSet(peerConnection: PeerConnection) {
        super.onDescriptionSet(peerConnection)
        if (this.peerConnection != peerConnection) return
        core.coreThread.post {
            addQueuedCandidates()
        }
    }

    /**
     * Candidates that toIceCandidate turns into null are logged and dropped. Others are queued and
     * a drain is tried at once, so with a remote description already set they pass straight
     * through; otherwise they wait for onDescriptionSet.
     */
    override fun addRemoteCandidate(candidate: Candidate?) {
        core.coreThread.post {
            val iceCandidate = toIceCandidate(candidate)
            if (iceCandidate != null) {
                // ConcurrentLinkedQueue is unbounded, so offer always returns true here.
                val candidateAdded = candidateQueue.offer(iceCandidate)
                core.logger?.debug(1, "Offer candidate to queue ${iceCandidate.sdp}, added: $candidateAdded")
                addQueuedCandidates()
            } else
                core.logger?.debug(1, "Discarding remote candidate: $candidate")
        }
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
        core.logger?.debug(1, "PeerConnection onConnectionChange state = $newState")
        when (newState) {
            PeerConnection.PeerConnectionState.CONNECTED -> {
                core.mainThread.post {
                    // Repeated CONNECTED events report completion only once, until FAILED or
                    // CLOSED clears the flag.
                    if (connected) return@post
                    connected = true

                    statusListener.onHandshakeCompleted(this)
                }
            }
            PeerConnection.PeerConnectionState.FAILED -> {
                core.mainThread.post {
                    // FAILED reports an error whatever the earlier state was.
                    connected = false
                    statusListener.onHandshakeError(this, "PeerConnection failed")
                }
            }
            PeerConnection.PeerConnectionState.CLOSED -> {
                core.mainThread.post {
                    // CLOSED notifies only when a connection had been established; a close before
                    // connecting is silent.
                    if (!connected) return@post
                    connected = false

                    statusListener.onHandshakeStarted(this)
                }
            }
            else -> {
            }
        }
    }

    override fun onIceCandidate(candidate: IceCandidate?) {
        core.logger?.debug(1, "Sending iceCandidate: ${candidate?.sdp}")
        // Local candidates are never queued; each one is converted and sent immediately.
        sendCandidate(toCandidate(candidate))
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
        core.logger?.debug(1, "PeerConnection state change: $newState")
        // ICE failure goes through reportFailure, which subclasses may override.
        if (newState == PeerConnection.IceConnectionState.FAILED)
            executeOnMain(core.executor) {
                reportFailure("PeerConnection error while exchanging ice candidates")
            }
    }

    override fun onRenegotiationNeeded() {
        core.logger?.error(1, "PeerConnection requested a new renegotiation, should not happen")
    }

    override fun onSignalingChange(newState: PeerConnection.SignalingState?) {
        core.logger?.debug(1, "Signaling state change: $newState")
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
        core.logger?.debug(1, "Ice Gathering state change: $newState")
        if (newState == PeerConnection.IceGatheringState.COMPLETE)
            sendCandidate(toCandidate(null)) // end of candidates transmission
    }

    override fun onDataChannel(dataChannel: DataChannel?) {}
    override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) { }
    override fun onIceConnectionReceivingChange(receiving: Boolean) { }
    override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState?) { }
    override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?) { }
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) { }

    /**
     * Returns with the queue untouched while there is no remote description or no peer connection,
     * because the safe call yields null in both cases. Example: two candidates arrive before the
     * answer, both stay queued, then onDescriptionSet adds both in arrival order.
     */
    private fun addQueuedCandidates() {
        if (peerConnection?.remoteDescription == null) return
        while (candidateQueue.peek() != null) {
            val iceCandidate = candidateQueue.poll()
            core.logger?.debug(1, "Adding remote candidate FROM queue to PeerConnection: ${iceCandidate.sdp}")
            peerConnection?.addIceCandidate(iceCandidate)
        }
    }

    /**
     * Only clears pending candidates, on the core thread where they are queued and drained;
     * closing the connection is left to subclasses.
     */
    override fun exit(quietly: Boolean) {
        core.coreThread.post {
            candidateQueue.clear()
        }
    }
}
