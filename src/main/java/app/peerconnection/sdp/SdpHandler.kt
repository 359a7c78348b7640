package app.peerconnection.sdp

import app.peerconnection.handshake.HandshakeListener
import app.sdp.SdpCodecMunger
import app.sdp.SdpCodecMunger.CodecPreference
import app.util.executeOnMain
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Handles the sdp determination for a peer connection.
 * @param peerConnection the peer connection.
 * @param peerConnectionHandshakeListener the handshake listener.
 * @param bandwidthStrategy the bandwidth strategy to apply.
 */
abstract class SdpHandler(
    private val peerConnection: PeerConnection,
    private val bandwidthStrategy: AbstractBandwidthThrottlingStrategy?,
    private val peerConnectionHandshakeListener: HandshakeListener
) : SdpObserver {

    /** The core context. */
    val coreAV = PrivatorCoreAV.getInstance()!! as PrivatorCoreAV
    /** The sdp description. */
    private var description: SessionDescription? = null
    /** Wether or not the sdp description is being set on peer connection cause of local or cause of remote description. */
    private var localDescriptionPending = false
    /** The modifier used to modify the description. */
    private val sdpModifier = SdpCodecMunger()


    /**
     * Reports an error due to incorrect sdp, creation or set according to it was called.
     * @param msg error description
     */
    private fun reportError(msg: String) {
        // Logging and the listener call both run through the main executor, so errors reach the
        // listener on the same path as the other callbacks.
        executeOnMain(coreAV.executor) {
            coreAV.logger?.error(1, message = msg)
            peerConnectionHandshakeListener.onSdpError(getPeerConnection(), msg)
        }
    }

    /**
     * Returns true when the description is unusable, after reporting it; callers stop on true.
     */
    private fun validateDescription(description: SessionDescription?): Boolean {
        if (description == null) {
            reportError("Session Description was null!!")
            return true
        }
        return false
    }

    private fun applyAudioBitrateLimit() {
        coreAV.logger?.info(1, message = "Setting max bit rate for audio track to 32k...")
        try {
            getPeerConnection().senders.forEach { rtpSender ->
                if (rtpSender.track()?.kind() == "audio") {
                    // Only the first encoding of each audio sender is capped, at 32000 bps. The
                    // edited parameters must be assigned back for the cap to apply. Any failure is
                    // only logged, and sending goes on.
                    rtpSender.parameters.also {
                        it.encodings[0]?.maxBitrateBps = 32000
                        rtpSender.parameters = it
                    }
                }
            }
        } catch (t: Throwable) {
            coreAV.logger?.error(1, message = "Could not set 32k as max bitrate bps for audio track!")
        }
    }

    private fun storeDescription(description: SessionDescription?) {
        // The bandwidth override runs before codec preferences. If codec munging yields null, the
        // untouched desc is stored, not the bandwidth-adjusted one.
        this.description = description?.let { desc ->
            val sdpDescription = bandwidthStrategy?.overrideSDPMaxBw(desc) ?: desc

            sdpModifier.applyCodecPreferences(sdpDescription, CodecPreference.AudioCodecPreference(), null) ?: desc
        }
    }

    /**
     * Set a sdp description to be handled on this handler.
     * @param description the sdp description
     */
    fun setDescription(description: SessionDescription? = null) {
        // Set before posting, so onSetSuccess can tell a received description (remote set) from a
        // created one.
        localDescriptionPending = description != null
        coreAV.coreThread.post {
            storeDescription(description)
            startNegotiation(description)
        }
    }

    override fun onCreateFailure(msg: String?) {
        reportError("Failed to create a session description!! Reason of failure: $msg")
    }

    override fun onCreateSuccess(description: SessionDescription?) {
        if (validateDescription(description)) return
        // A freshly created description is always set as local, so the next onSetSuccess takes the
        // sending path.
        localDescriptionPending = false
        coreAV.coreThread.post {
            storeDescription(description)
            // Applies the stored, modified description rather than the raw one passed in.
            applyLocalDescription(this.description)
        }
    }

    override fun onSetFailure(msg: String?) {
        reportError("Failed to set a session description!! Reason of failure: $msg")
    }

    override fun onSetSuccess() {
        // A remote set notifies the listener, then hands the description on for an answer. A local
        // set caps audio and sends.
        if (localDescriptionPending) {
            executeOnMain(coreAV.executor) {
                peerConnectionHandshakeListener.onDescriptionSet(getPeerConnection())
            }
            coreAV.coreThread.post {
                handleRemoteDescription(description)
            }
            return
        }

        applyAudioBitrateLimit()

        sendSessionDescription()
    }

    /**
     * Triggers the sending of the description just created to the client.
     */
    private fun sendSessionDescription() {
        if (validateDescription(description)) return
        executeOnMain(coreAV.executor) {
            peerConnectionHandshakeListener.onSdpReady(getPeerConnection(), description)
        }
    }

    /**
     * Called once the received description has been set on the peer connection.
     * @param description the description that was set.
     */
    abstract fun handleRemoteDescription(description: SessionDescription?)

    /**
     * Applies the created description as local description.
     * @param description the description to set.
     */
    abstract fun applyLocalDescription(description: SessionDescription?)

    /**
     * Starts the negotiation with the given description.
     */
    abstract fun startNegotiation(description: SessionDescription?)

    /**
     * Get the peer connection.
     * @return the peer connection
     */
    abstract fun getPeerConnection(): PeerConnection
}
