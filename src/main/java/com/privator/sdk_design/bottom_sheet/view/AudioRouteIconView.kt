package com.privator.sdk_design.bottom_sheet.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.privator.sdk_design.R

/**
 * The mark of an audio route in the route list, coloured when its route is the chosen one (selected).
 */
class AudioRouteIconView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        ImageViewCompat.setImageTintList(this, ContextCompat.getColorStateList(context, R.color.privator_selectable_tint))
    }
}
