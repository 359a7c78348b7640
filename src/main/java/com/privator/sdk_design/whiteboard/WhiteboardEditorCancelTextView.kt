package com.privator.sdk_design.whiteboard

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.google.android.material.textview.MaterialTextView
import com.privator.sdk_design.R

/**
 * The label of the editor's cancel action, in the colour of a discarding action.
 */
class WhiteboardEditorCancelTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : MaterialTextView(context, attrs, defStyleAttr) {

    init {
        setTextColor(ContextCompat.getColor(context, R.color.privator_alert))
    }
}
