package com.privator.sdk_design.buttons

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.privator.sdk_design.databinding.PrivatorActionButtonBinding

/**
 * An action of the call or of an editor: a button with a word on it and the same label under it. The
 * whole view takes the focus and the click; activated, the button shows the action as on.
 */
open class PrivatorActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val binding = PrivatorActionButtonBinding.inflate(LayoutInflater.from(context), this)

    var label: CharSequence?
        get() = binding.privatorLabelView.text
        set(value) {
            binding.privatorLabelView.text = value
            binding.privatorButtonView.text = value
        }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        isClickable = true
        isFocusable = true
    }
}
