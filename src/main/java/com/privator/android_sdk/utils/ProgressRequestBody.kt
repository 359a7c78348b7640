/*
 * Wraps an OkHttp request body so that sending it reports upload progress. writeTo puts a counting
 * sink in front of the real one, and the delegate writes through a buffer over it. Each chunk that
 * reaches the counter adds to a running total, passed to the listener with the content length.
 */
package com.privator.android_sdk.utils

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer
import java.io.IOException

internal class ProgressRequestBody(private val delegate: RequestBody, private var listener: ProgressListener) : RequestBody() {

    private var progressSink: ProgressSink? = null

    override fun contentType() = delegate.contentType()

    /**
     * Returns -1 when the delegate cannot give its length, and the listener then gets -1 as the
     * length.
     */
    override fun contentLength() = try {
        delegate.contentLength()
    } catch (e: IOException) {
        e.printStackTrace()
        -1L
    }

    override fun writeTo(sink: BufferedSink) {
        // A new counter for each write of the body starts the total at zero.
        val wrappedSink = ProgressSink(sink)
        progressSink = wrappedSink
        val bufferedSink = wrappedSink.buffer()
        delegate.writeTo(bufferedSink)
        // Flushing moves the bytes still held in the buffer into the counter, so the last progress
        // call sees the full count.
        bufferedSink.flush()
    }

    private inner class ProgressSink(delegate: Sink) : ForwardingSink(delegate) {

        private var bytesWritten: Long = 0

        @Throws(IOException::class)
        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            bytesWritten += byteCount
            listener.onProgress(bytesWritten, contentLength())
        }
    }

    interface ProgressListener {
        fun onProgress(bytesWritten: Long, contentLength: Long)
    }
}
