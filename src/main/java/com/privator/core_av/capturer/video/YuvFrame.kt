package com.privator.core_av.capturer.video

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.HandlerThread
import com.badoo.mobile.util.WeakHandler
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer

/**
 * Wraps the frame data as a YuvImage so it can be compressed to JPEG, and caches the constructor
 * width and height for the overridden size properties.
 */
class YuvFrame(
  override val byteArray: ByteArray,
  format: Int,
  width: Int,
  height: Int,
  override val rotation: Int = 0,
  override val timestamp: Long = 0,
  strides: IntArray? = null
) : YuvImage(byteArray, format, width, height, strides), VideoFrame {

  internal var bitmap: Bitmap? = null
  internal var byteBuffer: ByteBuffer? = null
  val frameWidth = width
  val frameHeight = height
  /**
   * Created on the first writeToFile or writeToBitmap call. All compression runs on this thread,
   * so onSuccess and onError are called there, not on the caller's thread.
   */
  private companion object {
    val handler: WeakHandler by lazy {
      HandlerThread("YuvImageThread").apply {
        start()
      }.run { WeakHandler(looper) }
    }
  }

  /**
   * YUV Frame created from a byte buffer
   **/
  constructor(
    byteBuffer: ByteBuffer,
    format: Int,
    width: Int,
    height: Int,
    rotation: Int = 0,
    timestamp: Long = 0,
    strides: IntArray? = null
  ) : this(
    ByteArray(byteBuffer.remaining()).also(byteBuffer::get),
    format, width, height, rotation, timestamp, strides
  ) {
    // Copying into the array above reads the buffer to its limit, so the stored buffer has nothing
    // remaining.
    this.byteBuffer = byteBuffer
  }

  /**
   * YUV Frame created from a bitmap
   **/
  constructor(
    bitmap: Bitmap,
    timestamp: Long = 0
  ) : this(ByteArray(0), ImageFormat.NV21, bitmap.width, bitmap.height, timestamp = timestamp, strides = null) {
    // The YUV byte array is empty here; the pixels are held only in bitmap. Rotation stays 0.
    this.bitmap = bitmap
  }

  /**
   * Calculate the sample size required to allow us sample down a bitmap
   *
   * @param options [BitmapFactory.Options]
   * @param reqWidth The width we require
   * @param reqHeight The height we require
   * @return The sample size
   */
  private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
    val (height, width) = options.run { outHeight to outWidth }
    var inSampleSize = 1

    // Example: a 2560x1440 source with a 640x360 request halves to 1280x720. 1280/1 > 640 and
    // 720/1 > 360, so the value becomes 2. The check 640 > 640 fails, so 2 is returned and the
    // image decodes at 1280x720.
    if (height > reqHeight || width > reqWidth) {
      val halfHeight: Int = height / 2
      val halfWidth: Int = width / 2

      // Calculate the largest inSampleSize value that is a power of 2 and keeps both
      // height and width larger than the requested height and width.
      while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
        inSampleSize *= 2
      }
    }

    return inSampleSize
  }

  /**
   * Get the bitmap from the byte array
   *
   * @param reqWidth The width they want the bitmap to be
   * @param reqHeight The height they want the bitmap to be
   */
  private fun decodeSampledBitmapFromResource(data: ByteArray, reqWidth: Int, reqHeight: Int): Bitmap {
    // First decode with inJustDecodeBounds=true to check dimensions
    return BitmapFactory.Options().run {
      // This pass only fills outWidth and outHeight and returns no bitmap.
      inJustDecodeBounds = true
      BitmapFactory.decodeByteArray(data, 0, data.size, this)
      // Calculate inSampleSize
      inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)
      // Decode bitmap with inSampleSize set
      inJustDecodeBounds = false
      // Returns from the function itself, not only from apply.
      return BitmapFactory.decodeByteArray(data, 0, data.size, this)
    }
  }

  override fun get(): YuvImage = this

  private fun compressFrame(cutRegion: Rect, quality: Int, stream: OutputStream): Boolean {
    val source = bitmap
    return if (source == null) {
      compressToJpeg(cutRegion, quality, stream)
    } else {
      Bitmap.createBitmap(source, cutRegion.left, cutRegion.top, cutRegion.width(), cutRegion.height())
        .compress(Bitmap.CompressFormat.JPEG, quality, stream)
    }
  }

  override fun writeToFile(path: String, cutRegion: Rect, quality: Int, onSuccess: (File) -> Unit, onError: (String) -> Unit) {
    handler.post {
      try {
        File(path).apply {
          // parentFile is null when the path has no directory part.
          if (parentFile != null) parentFile!!.mkdirs()
          // Returns false if the file already exists. FileOutputStream then truncates it, so an
          // existing file is overwritten.
          createNewFile()
        }.run {
          FileOutputStream(this).use {
            if (!compressFrame(cutRegion, quality, it)) throw IOException("JPEG compression failed")
            it.flush()
            it.close()
          }
          onSuccess(this)
        }
      } catch (t: Throwable) {
        // Any Throwable is reported, with a fixed text when it has no message.
        onError(t.message ?: "Error converting YUV to bitmap")
      }
    }
  }

  override fun writeToBitmap(cutRegion: Rect, quality: Int, onSuccess: (Bitmap) -> Unit, onError: (String) -> Unit) {
    handler.post {
      try {
        ByteArrayOutputStream().apply {
          compressFrame(cutRegion, quality, this)
          // The JPEG has the cut region's size, so the sample size works out to 1.
          decodeSampledBitmapFromResource(toByteArray(), cutRegion.width(), cutRegion.height()).apply {
            // Bitmap has no flush or close, so these calls go to the outer ByteArrayOutputStream.
            flush()
            close()
          }.run {
            onSuccess(this)
          }
        }
      } catch (t: Throwable) {
        onError(t.message ?: "Error converting YUV to bitmap")
      }
    }
  }

}
