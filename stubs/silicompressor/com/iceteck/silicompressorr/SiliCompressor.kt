/*
 * Stand-in for SiliCompressor (media compression library, not served by any registry): images are scaled down and
 * written again as JPEG for real; videos, which need a platform codec, are copied to the destination unchanged.
 */
package com.iceteck.silicompressorr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

class SiliCompressor private constructor(private val context: Context) {

    /** Writes the image at [imagePath] into [destination], at most [MAX_SIZE] pixels a side; returns its path. */
    fun compress(imagePath: String, destination: File): String {
        val bitmap = BitmapFactory.decodeFile(imagePath) ?: throw IllegalArgumentException("Not an image: $imagePath")
        val scale = minOf(1f, MAX_SIZE.toFloat() / maxOf(bitmap.width, bitmap.height))
        val scaled = Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        val out = File(destination, "IMG_" + System.currentTimeMillis() + ".jpg")
        out.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return out.path
    }

    /** Puts the video at [videoFilePath] into [destinationDir]; returns its path. */
    fun compressVideo(videoFilePath: String, destinationDir: String, outWidth: Int, outHeight: Int, bitrate: Int): String =
            File(videoFilePath).copyTo(File(destinationDir, "VIDEO_" + System.currentTimeMillis() + ".mp4"), true).path

    companion object {
        private const val MAX_SIZE = 1280

        @JvmStatic
        fun with(context: Context) = SiliCompressor(context.applicationContext)
    }
}
