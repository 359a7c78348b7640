package com.privator.core_av.view.renderer

import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon
import org.webrtc.VideoSink

/**
 * Holds shared information between Texture and Surface views
 */
interface ViewRenderer : VideoSink {
    /**
     * Initialize this class, sharing resources with `sharedContext`.
     *
     * @param sharedContext  EGL context used to create texture objects
     * @param rendererEvents Reports the first rendered frame and frame resolution changes
     */
    fun init(sharedContext: EglBase.Context, rendererEvents: RendererFrameEvents)

    /**
     * Register a Listener to receive frames. [EglRenderer.FrameListener.onFrame] is called each time a new frame has been rendered with a factor 1
     *
     * @param frameListener [EglRenderer.FrameListener]
     */
    fun addFrameListener(frameListener: EglRenderer.FrameListener) = addFrameListener(frameListener, 1.0f)

    /**
     * Register a Listener to receive frames. [EglRenderer.FrameListener.onFrame] is called each time a new frame has been rendered.
     *
     * @param frameListener [EglRenderer.FrameListener]
     * @param scale [Float]
     */
    fun addFrameListener(frameListener: EglRenderer.FrameListener, scale: Float)

    /**
     * Remove a Listener
     *
     * @param frameListener [EglRenderer.FrameListener]
     */
    fun removeFrameListener(frameListener: EglRenderer.FrameListener)

    /**
     * Set if the video stream should be mirrored or not.
     *
     * @param mirror [Boolean]
     */
    fun setMirror(mirror: Boolean)

    /**
     * Enable or disable fixing the surface size to the frame size.
     *
     * @param enabled [Boolean]
     */
    fun setEnableHardwareScaler(enabled: Boolean)

    /**
     * Set how the video will fill the allowed layout area.
     *
     * @param scalingType [RendererCommon.ScalingType]
     */
    fun setScalingType(scalingType: RendererCommon.ScalingType)

    /**
     * Limit render framerate.
     *
     * @param fps Limit render framerate to this value, or use Float.POSITIVE_INFINITY to disable fps reduction.
     */
    fun setFpsReduction(fps: Float)

    /**
     * Disable fps reduction.
     *
     * This is the same as setFpsReduction(java.util.Float.POSITIVE_INFINITY);
     */
    fun disableFpsReduction()

    /**
     * Pause video.
     *
     * This is the same as setFpsReduction(0);
     */
    fun pauseVideo()

    /**
     * Clears the currently shown image.
     */
    fun clearImage()

    /**
     * Release all allocated resources.
     */
    fun release()
}
