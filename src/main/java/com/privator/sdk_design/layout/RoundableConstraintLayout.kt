/*
 * Clips its children to a rounded rectangle the size of the layout. Each time the radius is set,
 * it puts in a new outline provider.
 */
package com.privator.sdk_design.layout

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * A ConstraintLayout whose content is clipped to rounded corners.
 */
open class RoundableConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var cornerRadius = 0f

    open fun setCornerRadius(radius: Float) {
        cornerRadius = radius
        outlineProvider = object : ViewOutlineProvider() {
            // The provider reads the view's width and height each time it is asked, so the outline
            // follows later size changes.
            override fun getOutline(view: View, outline: Outline) = outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
        }
        // A radius of zero or less turns clipping off, so the corners stay square.
        clipToOutline = radius > 0
        // The outline is rebuilt now, so the new radius applies without waiting for a layout
        // change.
        invalidateOutline()
    }
}
