/*
 * Builds the cancel control from an inflated layout stacked vertically and centred horizontally. A
 * single label value is written both to the button and to the text view beneath it. The group
 * itself takes clicks and focus.
 */
package com.privator.sdk_design.whiteboard

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.privator.sdk_design.databinding.PrivatorActionButtonCancelBinding

/**
 * The cancel action of the whiteboard's text editor: its word on the button and its label under it.
 */
class PrivatorCancelActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val binding = PrivatorActionButtonCancelBinding.inflate(LayoutInflater.from(context), this)

    var label: CharSequence?
        get() = binding.privatorLabelView.text
        set(value) {
            binding.privatorLabelView.text = value
            // Setting writes the same text to both views. Reading returns only the label view's
            // text.
            binding.privatorButtonView.text = value
        }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        isClickable = true
        isFocusable = true
    }
}
