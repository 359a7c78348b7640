package app.capture.frame

import androidx.appcompat.app.AppCompatActivity
import core.video.capture.WebRTCFrameDispatcher
import com.privator.core_av.capturer.video.CaptureFrameListener
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameProviderObserver
import com.privator.core_av.capturer.video.provider.FrameQuality
import org.webrtc.VideoCapturer

/**
 * Frame provider for webrtc video capturers.
 * @property context [AppCompatActivity] used to instantiate the webrtc video capturer
 */
abstract class CapturerFrameProvider<T : VideoCapturer?>(val context: AppCompatActivity, capturer: T?) : FrameProvider {

    /**
     * The [VideoCapturer] used to retrieve frames.
     */
    var capturer: T? = capturer
        private set

    /**
     * Frame dispatcher
     */
    var dispatcher: WebRTCFrameDispatcher? = null
        private set

    /**
     * @return [FrameQuality]
     */
    override var frameQuality: FrameQuality = FrameQuality()
        /**
         * @param value define the [FrameQuality]
         */
        set(value) {
            field = value
            // A live capturer gets the new format at once; with no capturer yet, the value is only
            // stored.
            capturer?.changeCaptureFormat(value.width, value.height, value.fps)
        }

    /**
     * @param observer add a [FrameProviderObserver]
     */
    override fun addObserver(observer: FrameProviderObserver) {
        super.addObserver(observer)
    }

    /**
     * @param onCaptureFrameListener [CaptureFrameListener]
     */
    override fun captureFrame(onCaptureFrameListener: CaptureFrameListener) {
        dispatcher?.captureFrame(onCaptureFrameListener)
    }

    /**
     * @return [FrameProvider.State]
     */
    override val state: FrameProvider.State
        get() = super.state

    /**
     * Called when the frame provider finished the disposable process
     */
    override fun onDispose() {
        // Capture is stopped before the capturer is disposed. Errors from either are swallowed so
        // that parent disposal still runs.
        onStop()
        try {
            capturer?.dispose()
        } catch (t: Throwable) {
            // silent
        }
        super.onDispose()
    }

    /**
     * @param exception occurred while the provider was processing.
     */
    override fun onFailure(exception: FrameProvider.Exception) {
        super.onFailure(exception)
        // A failure tears the provider down fully: it stops capture, disposes the capturer, then
        // disposes the parent.
        onDispose()
    }

    /**
     * @param frameDispatcher [FrameDispatcher] used to dispatch a [VideoFrame]
     */
    override fun onInit(frameDispatcher: FrameDispatcher) {
        // A capturer given to the constructor is kept, and createCapturer runs only when none
        // exists, so a repeated init reuses the same instance.
        capturer = capturer ?: createCapturer(context)
        // Only a WebRTCFrameDispatcher supplies the surface helper and observer the capturer
        // needs. With any other dispatcher, neither the capturer nor the parent is initialised.
        if (frameDispatcher is WebRTCFrameDispatcher) {
            dispatcher = frameDispatcher
            capturer?.initialize(frameDispatcher.surfaceHelper, context, frameDispatcher.observer)
            super.onInit(frameDispatcher)
        }
    }

    /**
     * Called when start was called
     */
    override fun onStart(width: Int, height: Int, fps: Int) {
        // The capturer starts before the parent records the started state.
        capturer?.startCapture(width, height, fps)
        super.onStart(width, height, fps)
    }

    /**
     * Called when stop was called
     */
    override fun onStop() {
        try {
            capturer?.stopCapture()
        } catch (t: Throwable) {
            // silent
        }
        super.onStop()
    }

    /**
     * @param observer remove a [FrameProviderObserver]
     */
    override fun removeObserver(observer: FrameProviderObserver) {
        super.removeObserver(observer)
    }

    /**
     * Used to build a [T] instance.
     * @return A [T]
     */
    abstract fun createCapturer(context: AppCompatActivity): T?
}
