/*
 * Hosts a SurfaceViewRenderer from the privator_core_av_view layout and sets its mirroring and
 * surface stacking from XML attributes or from direct calls.
 */
package com.privator.core_av.view

import android.content.Context
import android.graphics.PixelFormat
import android.util.AttributeSet
import com.privator.core_av.R
import com.privator.core_av.view.renderer.SurfaceViewRenderer

/** View rendering a stream on a [SurfaceViewRenderer] */
class PrivatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : StreamView(context, attrs, defStyleAttr) {

    /**
     * Throws if the layout has no view with id video, because findViewById then returns null.
     */
    internal override fun viewRenderer(): SurfaceViewRenderer = findViewById<SurfaceViewRenderer>(R.id.video)!!

    override fun inflateLayoutRes(): Int = R.layout.privator_core_av_view

    override fun handleAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // Without attributes no setting is applied.
        if (attrs == null) return
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.PrivatorCoreAvViewStyle, defStyleAttr, 0)
        try {
            // Only true values trigger a setter, so a false attribute never switches off a
            // setting.
            if (a.getBoolean(R.styleable.PrivatorCoreAvViewStyle_privator_core_av_mirror, false)) setMirror(true)
            if (a.getBoolean(R.styleable.PrivatorCoreAvViewStyle_privator_core_av_bringToFront, false)) bringToFront(true)
            if (a.getBoolean(R.styleable.PrivatorCoreAvViewStyle_privator_core_av_putAboveEverything, false)) putAboveEverything(true)
        } finally { a.recycle() }
    }

    /**
     * Both methods set the TRANSPARENT pixel format even when passed false.
     */
    fun bringToFront(bringToFront: Boolean) {
        viewRenderer().setZOrderMediaOverlay(bringToFront)
        viewRenderer().holder.setFormat(PixelFormat.TRANSPARENT)
    }

    fun putAboveEverything(putAboveEverything: Boolean) {
        // setZOrderOnTop places the surface above the window, while setZOrderMediaOverlay only
        // places it above other media surfaces.
        viewRenderer().setZOrderOnTop(putAboveEverything)
        viewRenderer().holder.setFormat(PixelFormat.TRANSPARENT)
    }
}
