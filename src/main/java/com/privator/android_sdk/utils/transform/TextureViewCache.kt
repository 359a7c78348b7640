package com.privator.android_sdk.utils.transform

import android.view.TextureView
import java.lang.ref.WeakReference

/**
 * An internal singleton object to store a [TextureViewZoomController] per [TextureView].
 */
object TextureViewCache {

    /**
     * Keeps a [List] of weak references to the [TextureViewZoomController] of each module
     */
    private val instances = arrayListOf<WeakReference<TextureViewZoomController>>()

    /**
     * A getter to access a [TextureViewZoomController]. If a [TextureViewZoomController] is already
     * available for that view, the function returns the same zoom controller, otherwise creates
     * a new [TextureViewZoomController] instance, register it and returns it.
     * When a new controller is created, the [updateListener] param is passed to it.
     * @param moduleView the [TextureView] where to apply the zoom logic
     * @param updateListener the [TransformListener] to register in a new controller.
     * @return the existing or a new [TextureViewZoomController] instance
     */
    @JvmSynthetic
    internal fun getOrCreate(moduleView: TextureView, updateListener: TransformListener? = null): TextureViewZoomController =
            instances.find { it.get()?.getTextureView() == moduleView }?.get()
                    ?: run {
                        // A controller is created only when no live controller already wraps this
                        // view, so repeated calls for one view share a single controller and keep
                        // the listener passed first.
                        val controller = TextureViewZoomController(moduleView, matrixUpdateListener = updateListener)
                        // Only a weak reference is held, so a collected controller stops matching
                        // and the next call for that view builds a fresh one; cleared entries stay
                        // in the list.
                        instances.add(WeakReference(controller))
                        controller
                    }
}
