package com.privator.sdk_design.bottom_sheet.view

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.google.android.material.textview.MaterialTextView
import com.privator.sdk_design.R

/**
 * A text of the route list, coloured when its route is the chosen one (selected).
 */
class AudioRouteTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : MaterialTextView(context, attrs, defStyleAttr) {

    init {
        setTextColor(ContextCompat.getColorStateList(context, R.color.privator_selectable_tint))
    }
}
