/*
 * Builds a capturer from configuration lambdas: the video lambda picks a frame provider and
 * optionally a frame dispatcher, and the audio lambda turns audio on and may pick an audio
 * dispatcher. create applies both lambdas to fresh holders and derives a kind key from them. It
 * opens a local media stream, wraps provider and dispatchers into controllers, and returns a proxy
 * over them typed as the requested class.
 */
package com.privator.core_av.capturer

import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.audio.dispatcher.AudioDispatcher
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.application.ApplicationFrameProvider
import com.privator.core_av.capturer.video.provider.camera.CameraFrameProvider
import com.privator.core_av.capturer.video.provider.screen.ScreenFrameProvider
import app.capturer.CapturerProxy
import core.audio.control.StreamAudioController
import core.audio.webrtc.WebrtcAudioDispatcher
import core.video.capture.WebRTCFrameDispatcher
import org.webrtc.PeerConnectionFactory
import kotlin.reflect.KClass

/**
 * A null video or audio lambda leaves that side out of the capturer entirely.
 */
data class CapturerFactory(var context: AppCompatActivity, var observer: CapturerObserver<VideoController<*, *>, AudioController>? = null, var video: (Video.() -> Unit)?, var audio: (Audio.() -> Unit)?) {

    /**
     * Starts with everything null and lets the block assign video, audio and observer on this
     * instance.
     */
    constructor(context: AppCompatActivity, block: CapturerFactory.() -> Unit) : this(context, null, null, null) {
        block()
    }

    data class Video(var frameProvider: FrameProvider? = null, var frameDispatcher: FrameDispatcher? = null)

    data class Audio(var audioDispatcher: AudioDispatcher? = null)

    /**
     * These lambdas are meant to be assigned to video; the provider is fetched with the factory's
     * context only when create applies them.
     */
    fun application(): Video.() -> Unit = { frameProvider = ApplicationFrameProvider.get(context) }

    fun camera(): Video.() -> Unit = { frameProvider = CameraFrameProvider.get(context) }

    fun screen(): Video.() -> Unit = { frameProvider = ScreenFrameProvider.get(context) }

    /**
     * Does nothing, but assigning it to audio is enough to add an audio controller, since create
     * only checks that the lambda is non-null.
     */
    fun default(): Audio.() -> Unit = { }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> create(clazz: KClass<T>): T {
        val video = Video()
        video@ this.video?.invoke(video)

        val audio = Audio()
        audio@ this.audio?.invoke(audio)

        // The kind is the provider's hash code, or the Audio class hash when only audio is set. It
        // keys the stream label and the dispatchers.
        val kind = video.frameProvider?.hashCode()?.toString() ?: this.audio?.let { Audio::class.java.hashCode().toString() }

        // Reached only when no frame provider was set and the audio lambda is null.
        if (kind == null) throw RuntimeException("You need to specify at least one type of controller")

        //create the peer connection factory used to create the streams
        val peerConnectionFactory: PeerConnectionFactory =
                if (video.frameProvider is CameraFrameProvider || video.frameProvider is ScreenFrameProvider) (PrivatorCoreAV.instance as PrivatorCoreAV).peerConnectionFactory
                else PeerConnectionFactory.builder().createPeerConnectionFactory()

        //create a managed stream
        val stream = Stream(false)
        stream.mediaStream = peerConnectionFactory.createLocalMediaStream("mediaStream${stream.streamId}$kind")

        //create a video controller
        val videoController = video.frameProvider?.let { frameProvider ->
            val dispatcher = try {
                // The trailing flag is true only for screen and application providers; if building
                // the default dispatcher throws, the controller gets a null dispatcher rather than
                // create failing.
                video.frameDispatcher ?: WebRTCFrameDispatcher(kind, stream.mediaStream!!, frameProvider is ScreenFrameProvider || frameProvider is ApplicationFrameProvider, peerConnectionFactory)
            } catch (e: Throwable) {
                null
            }
            VideoController.get(video.frameProvider!!, dispatcher, stream)
        }
        //create an audio controller
        val audioController = this.audio?.run {
            // Here audio is the local Audio holder filled above, not the lambda.
            val audioDispatcher = audio.audioDispatcher ?: WebrtcAudioDispatcher(kind, stream.mediaStream!!, peerConnectionFactory)
            StreamAudioController(audioDispatcher, stream)
        }

        //return the capturer proxy
        return CapturerProxy(clazz, context, stream, videoController, audioController, observer).proxy as T
    }

    fun create(): Capturer<*, *> = create(Capturer::class)
}
