/*
 * Forwards WebRTC frames to a weakly held VideoSink. While rendering is disabled, it sends one
 * substitute frame built on texture id 0 and then drops frames until rendering is re-enabled.
 * onFrame, disableRendering and setTarget are synchronized, so changes to the target and both
 * flags never interleave with a frame delivery.
 */
package com.privator.core_av.view.renderer

import android.graphics.Matrix

import java.lang.ref.WeakReference

import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * Helper class to automatically release the [VideoSink] renderer
 *
 * @property target [WeakReference] to [VideoSink] target renderer
 */
internal class ProxyVideoSink : VideoSink {

    private var target: WeakReference<VideoSink>? = null

    private var disableRender = false

    private var isRenderingBlack = false

    @Synchronized
    override fun onFrame(frame: VideoFrame) {
        if (target == null) return
        if (disableRender) {
            // After one substitute frame, later frames are dropped while rendering stays disabled.
            if (isRenderingBlack) return
            target?.get()?.onFrame(toBlack(frame))
            isRenderingBlack = true
        } else {
            target?.get()?.onFrame(frame)
        }
    }

    @Synchronized
    fun disableRendering(disable: Boolean) {
        this.disableRender = disable
        // Cleared only on re-enable, so the next disable sends one new substitute frame.
        if (!disableRender) isRenderingBlack = false
    }

    private fun toBlack(frame: VideoFrame): VideoFrame {
        // For 90 or 270 this swaps back to buffer size: rotated 480x640 gives 640x480, which the
        // new frame rotates to 480x640 again.
        var width = if (frame.rotation == 90 || frame.rotation == 270) frame.rotatedHeight else frame.rotatedWidth
        var height = if (frame.rotation == 90 || frame.rotation == 270) frame.rotatedWidth else frame.rotatedHeight

        val frameBlackClear = TextureBufferImpl(
                width, height,
                VideoFrame.TextureBuffer.Type.RGB, 0,
                Matrix(), null, null,
                null
        )


        return VideoFrame(
                frameBlackClear,
                frame.rotation,
                frame.timestampNs
        )
    }

    @Synchronized
    fun setTarget(target: VideoSink?) {
        this.target = if (target != null) WeakReference(target) else null
    }
}
