/*
 * Acts as a one-shot frame grabber. requestCapture arms a flag and stores the listener, and the
 * next frame is retained and posted to a shared background thread for NV21 conversion. The
 * converted frame or the error message then goes to the listener on the core's main thread. Later
 * frames pass untouched until another capture is requested.
 */
package app.video.snapshot

import android.os.HandlerThread
import com.badoo.mobile.util.WeakHandler
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.capturer.video.CaptureFrameListener
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

internal class VideoSnapshotSink : VideoSink {

    private val core = PrivatorCoreAV.getInstance()!! as PrivatorCoreAV
    private val capturePending = AtomicBoolean()
    private var listener: CaptureFrameListener? = null
    /**
     * The conversion thread starts on the first captured frame, not at construction, and serves
     * every sink.
     */
    private companion object {
        val handler: WeakHandler by lazy {
            val handlerThread = HandlerThread("VideoSnapShotterSinkThread")
            handlerThread.start()
            WeakHandler(handlerThread.looper)
        }
    }

    fun requestCapture(onCaptureFrame: CaptureFrameListener) {
        core.logger?.verbose(16, message = "Request frame capture")
        capturePending.set(true)
        this.listener = onCaptureFrame
    }

    override fun onFrame(frame: VideoFrame) {
        // getAndSet clears the flag atomically, so only one frame is taken per request even when
        // frames arrive concurrently; a second request made before that frame arrives only
        // replaces the listener.
        if (capturePending.getAndSet(false)) {
            core.logger?.verbose(16, message = "Capturing frame...")
            // Retaining keeps the frame valid after onFrame returns, and the task releases it
            // after either outcome.
            frame.retain()
            handler.post(FrameConversionTask(frame))
        }
    }

    inner class FrameConversionTask(private val frame: VideoFrame) : Runnable {
        override fun run() {
            try {
                core.logger?.debug(16, message = "Converting frame from bytebuffer to yuv image")
                val yuvFrame = frame.toYuvFrame()
                core.logger?.debug(16, message = "Frame converted to yuv image")

                core.mainThread.post { listener?.onSuccess(yuvFrame) }
            } catch (e: Throwable) {
                core.logger?.error(16, message = "Converting frame from bytebuffer to yuv image failed with reason=${e.message}")
                core.mainThread.post { listener?.onError(e?.message ?: "Error while converting to Yuv format.") }
            }
            frame.release()
        }
    }
}
