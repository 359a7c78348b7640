package com.privator.core_av.capturer.video

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.SystemClock
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * Video frame
 *
 */
interface VideoFrame {

    /**
     * Get
     *
     */
    fun get(): YuvImage

    /**
     * Gets byte array
     *
     */
    val byteArray: ByteArray

    /**
     * Gets rotation
     *
     */
    val rotation: Int

    /**
     * Gets timestamp
     *
     */
    val timestamp: Long

    /**
     * Gets width
     *
     */
    fun getWidth(): Int

    /**
     * Gets height
     *
     */
    fun getHeight(): Int

    /**
     * Write to bitmap
     *
     * @param cutRegion
     * @param quality
     * @param onSuccess
     * @param onError
     */
    fun writeToBitmap(cutRegion: Rect, quality: Int, onSuccess: (Bitmap) -> Unit, onError: (String) -> Unit)

    /**
     * Write to bitmap
     *
     * @param onSuccess
     * @param onError
     */
    fun writeToBitmap(onSuccess: (Bitmap) -> Unit, onError: (String) -> Unit) {

        // Covers the whole frame at the default quality. For example, a 640x480 frame uses Rect(0,
        // 0, 640, 480) and quality 80.
        writeToBitmap(Rect(0, 0, getWidth(), getHeight()), DEFAULT_COMPRESSION_RATE, onSuccess, onError)
    }

    /**
     * Write to file
     *
     * @param path
     * @param cutRegion
     * @param quality
     * @param onSuccess
     * @param onError
     */
    fun writeToFile(path: String, cutRegion: Rect, quality: Int, onSuccess: (File) -> Unit, onError: (String) -> Unit)

    /**
     * Write to file
     *
     * @param path
     * @param onSuccess
     * @param onError
     */
    fun writeToFile(path: String, onSuccess: (File) -> Unit, onError: (String) -> Unit) {

        // Uses the same full-frame region and default quality as writeToBitmap, written to the
        // given path.
        writeToFile(path, Rect(0, 0, getWidth(), getHeight()), DEFAULT_COMPRESSION_RATE, onSuccess, onError)
    }

    /**
     * Companion
     *
     */
    companion object {

        /**
         * This is the quality passed by both full-frame overloads. Callers needing another value
         * use the overloads that take quality.
         */
        const val DEFAULT_COMPRESSION_RATE: Int = 80

        /**
         * Create
         *
         * @param bitmap
         * @param timestamp
         */
        fun create(bitmap: Bitmap, timestamp: Long = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime())): YuvFrame = YuvFrame(bitmap, timestamp)

        /**
         * Create
         *
         * @param buffer
         * @param width
         * @param height
         * @param rotation
         * @param timestamp
         */
        fun create(buffer: ByteBuffer, width: Int, height: Int, rotation: Int = 0, timestamp: Long = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime())): YuvFrame = YuvFrame(buffer, ImageFormat.NV21, width, height, rotation, timestamp)
    }
}
