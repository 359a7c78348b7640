package com.privator.android_sdk.utils.animations

import android.graphics.Bitmap
import android.view.TextureView
import android.view.View

/**
 * Runs the call screen's animations on one view: [start] plays what was set on the view's animator for the
 * given time, then runs the end action; [snapshot] keeps what a texture view shows when it is taken.
 */
internal class ViewAnimator private constructor(private val view: View) {

    fun start(duration: Long, onEnd: () -> Unit) {
        view.animate().setDuration(duration).withEndAction(onEnd).start()
    }

    fun snapshot(): Bitmap? = (view as? TextureView)?.bitmap

    companion object {
        fun animate(view: View) = ViewAnimator(view)
    }
}
