package com.privator.sdk_design.buttons

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import com.privator.sdk_design.widgets.HideableWidget

/**
 * A button that fades in and out, and hides itself a while after it was shown.
 */
class PrivatorHideableButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.materialButtonStyle
) : MaterialButton(context, attrs, defStyleAttr), HideableWidget {

    override var hidingTimer: CountDownTimer? = HideableWidget.hidingTimerOf(this)

    override fun onHidingTimerFinished() = toggleVisibility(false)
}
