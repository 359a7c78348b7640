package com.privator.core_av.view

import android.graphics.Bitmap

/**
 * An interface enumerating all the events occurring to the underlying [com.privator.core_av.view.renderer.SurfaceViewRenderer] instance
 */
interface OnViewStatusObserver {

    /**
     * The first frame of the stream has been rendered
     */
    fun onFirstFrameRendered()

    /**
     * A frame as been captured and is this one
     */
    fun onFrameCaptured(bitmap: Bitmap?)

    /**
     * The rendering has been paused
     */
    fun onRenderingPaused()

    /**
     * The rendering has started
     */
    fun onRenderingStarted()

    /**
     * The onRendering has stopped
     */
    fun onRenderingStopped()

    /**
     * The view size as been changed
     * @param width the new width
     * @param height the new height
     * @param rotationDegree the rotation degree
     */
    fun onViewSizeChanged(width: Int, height: Int, rotationDegree: Int)
}
