/*
 * Exposes the WebRTC SurfaceViewRenderer through the ViewRenderer interface.
 */
package com.privator.core_av.view.renderer

import android.content.Context
import android.util.AttributeSet

import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon

/**
 * A [SurfaceViewRenderer] displays a stream of frames on a [android.view.SurfaceView].
 */
class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : org.webrtc.SurfaceViewRenderer(context, attrs), ViewRenderer {

    /**
     * The cast picks the base init taking RendererEvents, avoiding recursion into this overload.
     */
    override fun init(sharedContext: EglBase.Context, rendererEvents: RendererFrameEvents) = init(sharedContext, rendererEvents as RendererCommon.RendererEvents)
    /**
     * Uses ViewRenderer's default, which forwards with scale 1.0.
     */
    override fun addFrameListener(frameListener: EglRenderer.FrameListener) = super<ViewRenderer>.addFrameListener(frameListener)
}
