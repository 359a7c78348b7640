package com.privator.sdk_design.call.widgets

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.privator.sdk_design.R
import com.privator.sdk_design.databinding.PrivatorWidgetCallUserInfoBinding
import com.privator.sdk_design.extensions.scanForFragmentActivity
import com.privator.sdk_design.utils.systemviews.SystemViewLayoutObserver
import com.privator.sdk_design.utils.systemviews.SystemViewLayoutOffsetListener
import com.privator.sdk_design.widgets.HideableWidget

/**
 * The name of the user a stream shows, with the button that puts the stream in full screen. It fades in
 * and out and hides itself a while after it was shown. While [considerSystemAwareHints] is on, it keeps
 * clear of the status bar; otherwise its top padding is the caller's ([setTopPadding]).
 */
class PrivatorCallUserInfoWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), HideableWidget, SystemViewLayoutObserver {

    private val binding = PrivatorWidgetCallUserInfoBinding.inflate(LayoutInflater.from(context), this)
    private var topInset = 0

    override var hidingTimer: CountDownTimer? = HideableWidget.hidingTimerOf(this)

    val fullscreenActionButton: MaterialButton?
        get() = binding.privatorFullscreenActionButton

    @JvmName("fullscreenActionButtonOf")
    fun getFullscreenActionButton(): MaterialButton? = fullscreenActionButton

    var text: CharSequence?
        get() = binding.privatorDisplayName.text
        set(value) {
            binding.privatorDisplayName.text = value
        }

    fun setText(text: String) {
        this.text = text
    }

    var considerSystemAwareHints = true
        set(value) {
            field = value
            if (value) setTopPadding(topInset)
        }

    @JvmName("considerSystemAwareHintsOf")
    fun setConsiderSystemAwareHints(consider: Boolean) {
        considerSystemAwareHints = consider
    }

    init {
        orientation = HORIZONTAL
        binding.privatorFullscreenActionButton.backgroundTintList =
            ContextCompat.getColorStateList(context, R.color.privator_action_button_background)
    }

    fun setTopPadding(pixels: Int) = setPadding(paddingLeft, pixels, paddingRight, paddingBottom)

    /** In a full screen stream the button stands activated: it leaves the full screen. */
    fun setFullscreenStyle(fullscreen: Boolean) {
        binding.privatorFullscreenActionButton.isActivated = fullscreen
    }

    override fun onHidingTimerFinished() = toggleVisibility(false)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        context.scanForFragmentActivity()?.let { SystemViewLayoutOffsetListener.addObserver(it, this) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelTimer()
        context.scanForFragmentActivity()?.let { SystemViewLayoutOffsetListener.removeObserver(it, this) }
    }

    override fun onTopInsetChanged(pixels: Int) {
        topInset = pixels
        if (considerSystemAwareHints) setTopPadding(pixels)
    }

    override fun onLeftInsetChanged(pixels: Int) {}
    override fun onRightInsetChanged(pixels: Int) {}
    override fun onBottomInsetChanged(pixels: Int) {}
}
