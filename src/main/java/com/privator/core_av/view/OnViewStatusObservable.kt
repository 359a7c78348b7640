/*
 * Relays each view event to every registered observer, sending the loop through executeOnMain with
 * coreAV.executor. Because the class implements OnViewStatusObserver itself, it can be handed over
 * as one observer and fan events out to many.
 */
package com.privator.core_av.view

import android.graphics.Bitmap
import app.observers.ObserverRegistry
import app.util.executeOnMain

/**
 * On view status observable
 *
 */
class OnViewStatusObservable : ObserverRegistry<OnViewStatusObserver>(), OnViewStatusObserver {
    override fun onFirstFrameRendered() { executeOnMain(coreAV.executor) { observers.forEach { it.onFirstFrameRendered() } } }

    /**
     * The bitmap may be null and is passed unchanged to each observer.
     */
    override fun onFrameCaptured(bitmap: Bitmap?) { executeOnMain(coreAV.executor) { observers.forEach { it.onFrameCaptured(bitmap) } } }
    override fun onRenderingPaused() { executeOnMain(coreAV.executor) { observers.forEach { it.onRenderingPaused() } } }

    override fun onRenderingStarted() { executeOnMain(coreAV.executor) { observers.forEach { it.onRenderingStarted() } } }

    override fun onRenderingStopped() { executeOnMain(coreAV.executor) { observers.forEach { it.onRenderingStopped() } } }

    override fun onViewSizeChanged(width: Int, height: Int, rotationDegree: Int) { executeOnMain(coreAV.executor) { observers.forEach { it.onViewSizeChanged(width, height, rotationDegree) } } }
}
