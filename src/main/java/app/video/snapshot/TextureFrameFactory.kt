/*
 * Wraps the texture id held in textureIds in an RGB texture buffer with an identity matrix and a
 * YuvConverter, producing unrotated VideoFrames. createFrame stores the size before buildFrame
 * reads it, so a direct buildFrame call reuses the last size, starting at 640x480.
 */
package app.video.snapshot

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Handler
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.YuvConverter

internal class TextureFrameFactory {

    private var width:Int = 640
    private var height:Int = 480
    private val textureIds = IntArray(1)
    private val bitmapLazy: Bitmap by lazy { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) }
    private val rect: Rect by lazy { Rect() }

    /**
     * The default timestamp converts device uptime to nanoseconds, so 1500 ms becomes
     * 1,500,000,000 ns.
     */
    fun createFrame(width: Int, height: Int, handler: Handler, timestampNs: Long = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime())): VideoFrame {
        this.width = width
        this.height = height
        return buildFrame(handler, timestampNs)
    }

    fun buildFrame(handler:Handler, timestampNs:Long): VideoFrame {
        val buffer = TextureBufferImpl(
            width, height,
            VideoFrame.TextureBuffer.Type.RGB,
            textureIds[0],
            Matrix(),
            handler,
            YuvConverter(),
            null
        )

        return VideoFrame(buffer, 0, timestampNs)
    }
}
