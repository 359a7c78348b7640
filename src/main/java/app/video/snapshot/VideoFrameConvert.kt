package app.video.snapshot

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.Handler
import android.os.SystemClock
import com.privator.core_av.capturer.video.YuvFrame
import java.util.concurrent.TimeUnit
import org.webrtc.JniCommon
import org.webrtc.NV21Buffer
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.VideoFrame.I420Buffer
import org.webrtc.YuvConverter

/**
 * The NV21 output uses the rotated dimensions, so the rotation is applied to the pixels here.
 */
fun VideoFrame.toYuvFrame(): YuvFrame {
   buffer.toI420()!!
       .let { i420 -> i420.toNv21ByteArray(rotation).also { i420.release() } }
       .let { YuvFrame(it, ImageFormat.NV21, rotatedWidth, rotatedHeight, rotation, timestampNs) }
       .let { return it }
}

/**
 * Converts this [Bitmap] to an I420 [VideoFrame] through an OpenGL texture.
 */
fun Bitmap.toVideoFrame(handler: Handler): VideoFrame {
    // Create textures to store video frame
    val textureId = IntArray(1)
    GLES20.glGenTextures(1, textureId, 0)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0])

    // Create a TextureBuffer contains texture id, size, and transform matrix
    val width = width
    val height = height
    val transMatrix = Matrix()
    transMatrix.postScale(1f, -1f) // OpenGL to bitmap coordinate
    val yuvConverter = YuvConverter()
    // toI420 runs the texture-to-YUV conversion on this handler.
    val textureBuffer = TextureBufferImpl(
        width,
        height,
        VideoFrame.TextureBuffer.Type.RGB,
        textureId[0],
        transMatrix,
        handler,
        yuvConverter,
        null
    )

    // Set filtering mode
    GLES20.glTexParameteri(
        GLES20.GL_TEXTURE_2D,
        GLES20.GL_TEXTURE_MIN_FILTER,
        GLES20.GL_NEAREST
    )
    GLES20.glTexParameteri(
        GLES20.GL_TEXTURE_2D,
        GLES20.GL_TEXTURE_MAG_FILTER,
        GLES20.GL_NEAREST
    )

    // Write bitmap to texture
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, this, 0)
    // This must run before the texture is deleted below, because toI420 reads from it.
    val videoFrame = VideoFrame(
        textureBuffer.toI420(),
        0,
        TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime())
    )

    // Delete texture to avoid memory leak
    GLES20.glDeleteTextures(1, textureId, 0)
    yuvConverter.release()
    return videoFrame
}

/**
 * Converts this YuvFrame to a VideoFrame.
 * @param onComplete the [Function] that receives in input the converted [VideoFrame] with this [YuvFrame] data.
 * @param handler the [Handler] used by the texture buffer for the I420 conversion.
 */
fun YuvFrame.yuvToVideoFrame(handler: Handler, onComplete: (VideoFrame) -> Unit) {
    /**
     * If a bitmap is present, it is converted into a VideoFrame and recycled.
     */
    if (this.bitmap != null) {
       // The bitmap is recycled after conversion, and the frame is released once onComplete
       // returns. onComplete must retain the frame to keep it.
       val frame = bitmap!!.toVideoFrame(handler)
       bitmap!!.recycle()
       onComplete(frame)
       frame.release()
    } else {

    /**
     * Otherwise the NV21 data is wrapped in a buffer that frees its native byte buffer on release.
     */
        val frame = VideoFrame(NV21Buffer(this.yuvData, this.frameWidth, this.frameHeight) { byteBuffer?.let { JniCommon.nativeFreeByteBuffer(it) } }, rotation, timestamp)
        onComplete(frame)
        frame.release()
    }
}

private fun isQuarterTurn(rotation: Int) = rotation == 90 || rotation == 270

 /**
  * Writes Y, then interleaved V/U pairs, reading source pixels through computeIndex. For quarter
  * turns each row is height bytes wide, e.g. 640x480 at 90 gives 640 rows of 480.
  */
 private fun I420Buffer.fillNv21Rotated(
    rotation: Int,
    nv21: ByteArray) {
     val ySize = width * height

     val stride = if (isQuarterTurn(rotation)) height else width

     for (y in 0 until height) {
         for (x in 0 until width) {
                val x0 = if (isQuarterTurn(rotation)) y else x
                val y0 = if (isQuarterTurn(rotation)) x else y
                nv21[x0 + y0 * stride] =
                    dataY[computeIndex(rotation, y, x, false, strideY)]
             if (x < width / 2 && y < height / 2) {
                    // Chroma row y0 starts at ySize + y0 * stride. Each pair is V then U, as NV21
                    // requires.
                    val index = ySize + (y0 * stride / 2 + x0) * 2
                    nv21[index] = dataV[computeIndex(rotation, y, x, true, strideV)]
                    nv21[index + 1] = dataU[computeIndex(rotation, y, x, true, strideU)]
                }
            }
        }
    }

    fun I420Buffer.toNv21ByteArray(rotation: Int): ByteArray {
        // Full Y plane plus a quarter-size VU plane, so 640x480 needs 460800 bytes.
        val nv21 = ByteArray(width * height * 3 / 2)
        // With no rotation and unpadded Y rows, Y is copied in one bulk read. Chroma still honours
        // its own strides.
        if (strideY == width && rotation == 0) {
            dataY[nv21, 0, width * height]
            var index = width * height
            for (y in 0 until height / 2) {
                for (x in 0 until width / 2) {
                    nv21[index++] = dataV[y * strideV + x]
                    nv21[index++] = dataU[y * strideU + x]
                }
            }
        } else
            fillNv21Rotated(rotation, nv21)

        return nv21
    }

    /**
     * Rotations 180 and 270 mirror x, and 90 and 180 mirror y. Chroma uses half dimensions, e.g.
     * width 640 at 180 maps chroma x 0 to 319.
     */
    private fun I420Buffer.computeIndex(rotation: Int, y: Int, x: Int, chroma:Boolean, stride: Int,): Int {
        val x0 = if (rotation >= 180) (if (chroma) width / 2 else width) - 1 - x else x
        val y0 = if (rotation % 270 == 0) y else (if (chroma) height / 2 else height) - 1 - y
        return x0 + y0 * stride
    }
