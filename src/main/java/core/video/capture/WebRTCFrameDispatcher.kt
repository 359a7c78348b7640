/*
 * Feeds externally produced YUV frames into a WebRTC video track that it adds to a media stream,
 * and lets callers request snapshots of that track. The helper, source, track and observer are all
 * created lazily on first use. The surface helper and video source are stored in registries keyed
 * by id, so a later dispatcher with the same id picks them up again. The state field controls
 * which calls take effect: init must run before start, dispatch and captureFrame act only while
 * started, and stop tells the observer to start repeating.
 */
package core.video.capture

import android.graphics.SurfaceTexture
import android.os.Handler
import app.video.snapshot.MediaSourceRegistry
import app.video.snapshot.ScalingVideoProcessor
import app.video.snapshot.SurfaceTextureHelperRegistry
import app.video.snapshot.VideoSnapshotSink
import app.video.snapshot.yuvToVideoFrame
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.YuvFrame
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher.State.DISPOSED
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher.State.INITIALIZED
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher.State.STARTED
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher.State.STOPPED
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher.State.UNINITIALIZED
import com.privator.core_av.capturer.video.provider.FrameQuality
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.webrtc.MediaStream
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class WebRTCFrameDispatcher(
    private val id: String,
    private val mediaStream: MediaStream,
    private val screencast: Boolean,
    private val peerConnectionFactory: PeerConnectionFactory
) : FrameDispatcher {

    override var state: FrameDispatcher.State = UNINITIALIZED

    override var frameQuality: FrameQuality = FrameQuality()
        set(value) {
            // Assigning an equal quality does nothing. Any real change reaches videoSource, so it
            // forces the source to be created and registered even before init.
            if (field == value) return
            field = value
            videoSource.adaptOutputFormat(value.width, value.height, value.fps)
        }

    /**
     * Both handler and surfaceTexture come from surfaceHelper, so the first access of either one
     * creates or reuses the helper.
     */
    override val handler: Handler by lazy {
        surfaceHelper.handler
    }

    override val surfaceTexture: SurfaceTexture by lazy {
        surfaceHelper.surfaceTexture
    }

    // Reuses the helper registered for this id as long as its thread is still alive
    val surfaceHelper: SurfaceTextureHelper by lazy {
        val existingHelper = SurfaceTextureHelperRegistry.getHelper(id)
        // A registered helper whose looper thread has ended is not reused. A new helper is created
        // and stored under the same id.
        val aliveHelper = if (existingHelper != null && existingHelper.handler.looper.thread.isAlive) existingHelper else null

        aliveHelper ?: run {
            // Throws if the core instance is not a PrivatorCoreAV (cast failure) or if it has no
            // root EGL base (the !! operator).
            val eglCtx = (PrivatorCoreAV.instance as PrivatorCoreAV).rootEglBase?.eglBaseContext!!
            SurfaceTextureHelper.create(id, eglCtx).also {
                SurfaceTextureHelperRegistry.putHelper(id, it)
            }
        }
    }

    val observer: RepeatingCapturerObserver by lazy {
        // Wraps the source's capturer observer and uses the helper's handler, so accessing it
        // builds both.
        RepeatingCapturerObserver(videoSource.capturerObserver, handler)
    }

    private val videoTrack: VideoTrack by lazy {
        peerConnectionFactory
            .createVideoTrack("ARDAMSv$id${hashCode()}", videoSource)
    }

    private val videoSource: VideoSource by lazy {

        // A registry entry is reused only if it is a VideoSource. Otherwise a new source gets a
        // ScalingVideoProcessor and is registered under the id.
        val videoSource = MediaSourceRegistry.getTrack(id) as? VideoSource ?: peerConnectionFactory
            .createVideoSource(screencast)
            .apply {
                setVideoProcessor(ScalingVideoProcessor())
                MediaSourceRegistry.putTrack(id, this)
            }

        videoSource
    }

    private val sink: VideoSnapshotSink by lazy { VideoSnapshotSink() }


    override fun captureFrame(onCaptureFrameListener: CaptureFrameListener) {
        if (state != STARTED) return

        // Runs asynchronously on the main dispatcher, so the listener is never called inside this
        // method.
        CoroutineScope(Dispatchers.Main).launch {
            sink.requestCapture(onCaptureFrameListener)
        }
    }

    override fun dispatch(frame: YuvFrame) {
        if (state != STARTED) return
        if (!handler.looper.thread.isAlive) return

        handler.post {
            // State is checked again on the handler thread because stop or dispose may run between
            // posting and execution.
            if (state != STARTED) return@post
            if (!handler.looper.thread.isAlive) return@post

            frame.yuvToVideoFrame(handler) {
                observer.onFrameCaptured(it)
            }
        }
    }

    override fun dispose() {
        // Disposing before init, or a second time, does nothing. Disposing from INITIALIZED or
        // STOPPED works.
        if (state == UNINITIALIZED || state == DISPOSED) return

        state = DISPOSED
        observer.release()

        // runCatching lets registry cleanup continue even if a dispose call throws.
        runCatching { videoTrack.dispose() }
        runCatching { videoSource.dispose() }

        // After removal, the next dispatcher with this id creates a fresh helper and source.
        SurfaceTextureHelperRegistry.removeHelper(id)
        MediaSourceRegistry.removeTrack(id)

    }

    override fun init() {
        // Only runs once from UNINITIALIZED. After dispose the state stays DISPOSED, so init
        // cannot run again.
        if (state != UNINITIALIZED) return
        videoTrack.addSink(sink)
        mediaStream.addTrack(videoTrack)
        state = INITIALIZED
    }

    // Live frames flow while started, so the last frame no longer needs repeating
    override fun start() {
        // Start can follow either init or an earlier stop.
        if (state != INITIALIZED && state != STOPPED) return
        state = STARTED
        observer.stopRepeating()
    }

    override fun stop() {
        if (state != STARTED) return
        state = STOPPED
        observer.startRepeating()
    }
}
