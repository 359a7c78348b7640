/*
 * Renders a stream into a TextureViewRenderer inflated from this view's layout, with optional
 * rounded clipping and mirroring set from XML attributes; the base constructor calls the layout,
 * renderer and attribute hooks in that order.
 */
package com.privator.core_av.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.privator.android_common.RoundedView
import com.privator.core_av.R
import com.privator.core_av.view.renderer.TextureViewRenderer

/**
 * Custom view to handle a stream rendering
 */
class VideoStreamView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : StreamView(context, attrs, defStyleAttr), RoundedView {

    override fun inflateLayoutRes() = R.layout.privator_core_av_video_stream_view

    override fun handleAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // Views created without attributes keep the defaults: no rounding, no corner radius, no
        // mirroring.
        if (attrs == null) return
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.PrivatorCoreAvVideoStreamViewStyle, defStyleAttr, 0)
        try {
            // A full round shape wins, so the corner radius is read only when round is false.
            if (array.getBoolean(R.styleable.PrivatorCoreAvVideoStreamViewStyle_privator_core_av_round, false))
                round(true)
            else {
                val cornerRadius = array.getDimensionPixelSize(R.styleable.PrivatorCoreAvVideoStreamViewStyle_privator_core_av_corner_radius, 0)
                if (cornerRadius > 0) setCornerRadius(cornerRadius.toFloat())
            }
            // Safe to call here because the base constructor assigns viewRenderer before calling
            // handleAttributes.
            if (array.getBoolean(R.styleable.PrivatorCoreAvVideoStreamViewStyle_privator_core_av_mirror, false)) setMirror(true)
        } finally {
            array.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        setRoundClip(canvas)
        super.onDraw(canvas)
    }

    /**
     * Runs after inflation, so the layout must contain R.id.video; otherwise !! throws during
     * construction.
     */
    override fun viewRenderer(): TextureViewRenderer = findViewById<TextureViewRenderer>(R.id.video)!!
}
