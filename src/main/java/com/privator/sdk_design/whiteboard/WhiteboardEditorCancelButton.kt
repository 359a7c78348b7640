package com.privator.sdk_design.whiteboard

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.privator.sdk_design.R

/**
 * The button of the editor's cancel action, in the colour of a discarding action.
 */
class WhiteboardEditorCancelButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.materialButtonStyle
) : MaterialButton(context, attrs, defStyleAttr) {

    init {
        backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.privator_alert))
    }
}
