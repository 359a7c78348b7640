/*
 * Lays out the call screen's mark as one horizontal row, centred vertically, made from the
 * inflated watermark layout.
 */
package com.privator.sdk_design.call.layout

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.privator.sdk_design.databinding.PrivatorCallWatermarkBinding

/**
 * The mark of the call screen: a logo and its label.
 */
class PrivatorCallWatermarkLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        // Inflates the children straight into this layout; the binding is not kept.
        PrivatorCallWatermarkBinding.inflate(LayoutInflater.from(context), this)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
}
