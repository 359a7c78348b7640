/*
 * Wraps a WebRTC CapturerObserver, passing captured frames through while remembering their rotated
 * size, and can keep re-sending a frame of that size about 30 times a second. startRepeating
 * schedules a task on a single-thread scheduled executor. Each tick posts work to the handler,
 * which builds a frame of the last size from TextureFrameFactory and gives it to the wrapped
 * observer. Nothing is re-sent until a real frame has set a non-zero size. release stops the
 * repeating and drops the observer, after which any work already posted returns early.
 */
package core.video.capture

import android.os.Handler
import app.video.snapshot.TextureFrameFactory
import com.privator.android_common.cached
import com.privator.android_common.getValue
import org.webrtc.CapturerObserver
import org.webrtc.Size
import org.webrtc.VideoFrame
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class RepeatingCapturerObserver constructor(
    private var observer: CapturerObserver?,
    private val handler: Handler
) : CapturerObserver {

    private val exec by cached(ExecutorFactory)
    private var repeatTask: ScheduledFuture<*>? = null

    /**
     *    max FPS count 30
     */
    private val repeatInterval = 1000 / 30L

    private val frameBuffer = TextureFrameFactory()
    private var lastSize = Size(0, 0)


    private val repeatTaskRunnable: Runnable
        get() = object : Runnable {
            override fun run() {
                val runnable = Runnable {
                    if (observer == null) {
                        return@Runnable
                    }
                    // Posting to a handler whose looper thread has ended would do no work, so the
                    // tick is skipped.
                    if (handler.looper.thread.isAlive.not()) return@Runnable

                    if (lastSize.width == 0 || lastSize.height == 0) return@Runnable
                    val frame = frameBuffer.createFrame(lastSize.width, lastSize.height, handler)
                    // Retain and release surround the delivery, so the frame stays held while the
                    // observer uses it.
                    frame.retain()
                    observer?.onFrameCaptured(frame)
                    frame.release()
                }
                handler.post(runnable)
            }
        }

    fun release() {
        stopRepeating()
        this.observer = null
    }

    fun startRepeating() {
        val executor = exec
        repeatTask =
            executor!!.scheduleAtFixedRate(repeatTaskRunnable, 0, repeatInterval, TimeUnit.MILLISECONDS)
    }

    fun stopRepeating() {
        // With nothing scheduled, the !! throws and runCatching swallows it, so this can be called
        // repeatedly.
        runCatching { repeatTask!!.cancel(true) }
        repeatTask = null
    }

    override fun onCapturerStarted(success: Boolean) =
        observer?.onCapturerStarted(success) ?: Unit

    override fun onCapturerStopped() {
    }

    override fun onFrameCaptured(frame: VideoFrame) {
        // The rotated size is stored so that repeated frames match the orientation of the last
        // real frame.
        lastSize = Size(frame.rotatedWidth, frame.rotatedHeight)
        observer?.onFrameCaptured(frame)
    }

    object ExecutorFactory : () -> ScheduledExecutorService {
        override fun invoke(): ScheduledExecutorService {
            return Executors.newSingleThreadScheduledExecutor()
        }
    }


}
