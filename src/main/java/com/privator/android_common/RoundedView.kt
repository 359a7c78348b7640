package com.privator.android_common

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * A view whose content is clipped to rounded corners, or to a circle. Implementers call [setRoundClip]
 * before drawing.
 */
interface RoundedView {

    /**
     * The corner radius in pixels, -1 when none is set.
     */
    fun radius(): Float = if (shape.round) (this as View).run { minOf(width, height) / 2f } else shape.radius

    fun setCornerRadius(radius: Float) {
        shape.radius = radius
        (this as View).invalidate()
    }

    fun setCornerRadius(radius: Int) = setCornerRadius(radius.toFloat())

    /**
     * With true the view is clipped to the circle inside its bounds, whatever its corner radius.
     */
    fun round(round: Boolean) {
        shape.round = round
        (this as View).invalidate()
    }

    fun setRoundClip(canvas: Canvas?) {
        val radius = radius()
        if (canvas == null || radius <= 0f) return
        val view = this as View
        canvas.clipPath(Path().apply {
            addRoundRect(RectF(0f, 0f, view.width.toFloat(), view.height.toFloat()), radius, radius, Path.Direction.CW)
        })
    }
}

private class RoundedShape {
    var radius = -1f
    var round = false
}

private val RoundedView.shape: RoundedShape by FieldProperty<RoundedView, RoundedShape> { RoundedShape() }
