/*
 * Adds a WebRTC audio track to a media stream and shares one audio source per stream id through
 * MediaSourceRegistry. The source is reused if the registry holds an AudioSource under that id;
 * otherwise a new one is created and stored. The track is built lazily from that source on the
 * first init. The state gates the calls: init runs only from UNINITIALIZED, and dispose runs at
 * most once and only after init.
 */
package core.audio.webrtc

import app.peer.handshake.createEmptyConstraints
import app.video.snapshot.MediaSourceRegistry
import com.privator.core_av.capturer.audio.dispatcher.AudioDispatcher
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.MediaStream
import org.webrtc.PeerConnectionFactory

class WebrtcAudioDispatcher(
    id: String,
    private val mediaStream: MediaStream,
    private val peerConnectionFactory: PeerConnectionFactory
) : AudioDispatcher {

    override var state: AudioDispatcher.State = AudioDispatcher.State.UNINITIALIZED
    private val streamId: String = id
    private val audioSource: AudioSource by lazy {
        (MediaSourceRegistry.getTrack(streamId) as? AudioSource)
            ?: peerConnectionFactory.createAudioSource(
                createEmptyConstraints(false)
            ).also { createdAudioSource ->
                MediaSourceRegistry.putTrack(streamId, createdAudioSource)
            }
    }
    private val audioTrack: AudioTrack by lazy {
        // The track id joins the stream id with this instance's hash code, so dispatchers that
        // share a stream id usually get different track ids.
        peerConnectionFactory.createAudioTrack("ARDAMSa$streamId${hashCode()}", audioSource)
    }

    override fun dispose() {
        if (state == AudioDispatcher.State.UNINITIALIZED || state == AudioDispatcher.State.DISPOSED) return
        state = AudioDispatcher.State.DISPOSED

        // Each dispose is wrapped separately, so a failure in one still lets the other run and the
        // registry entry be removed.
        runCatching {
            audioSource.dispose()
        }

        runCatching {
            audioTrack.dispose()
        }

        MediaSourceRegistry.removeTrack(streamId)
    }

    override fun init() {
        if (state != AudioDispatcher.State.UNINITIALIZED) return
        mediaStream.addTrack(audioTrack)
        state = AudioDispatcher.State.INITIALIZED
    }

    override fun start() { }

    override fun stop() { }
}
