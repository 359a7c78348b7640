package com.privator.sdk_design.call.buttons

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The handle line at the top of a bottom sheet; clicking it moves the sheet.
 */
class PrivatorLineButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    init {
        isClickable = true
        isFocusable = true
    }
}
