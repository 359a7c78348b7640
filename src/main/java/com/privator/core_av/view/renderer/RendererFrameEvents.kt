package com.privator.core_av.view.renderer

import org.webrtc.RendererCommon

/**
 * Simple interface to listen required events renderer's related.
 */
interface RendererFrameEvents : RendererCommon.RendererEvents {
    /**
     * Called when the first frame is rendered, reported with zero dimensions and rotation.
     */
    override fun onFirstFrameRendered() {
        // Forwards the no-argument WebRTC callback with zero width, height and rotation, so
        // implementers only handle the sized variant.
        onFirstFrameRendered(0, 0, 0)
    }

    /**
     * Called when the resolution of the rendered stream changes.
     */
    override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int)

    /**
     * Called when the first frame is rendered
     *
     * @param width [Int]
     * @param height [Int]
     * @param rotation [Int]
     */
    fun onFirstFrameRendered(width: Int, height: Int, rotation: Int)

}
