package com.privator.sdk_design.call.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.privator.sdk_design.databinding.PrivatorWidgetCallInfoBinding
import com.privator.sdk_design.extensions.scanForFragmentActivity
import com.privator.sdk_design.utils.systemviews.SystemViewLayoutObserver
import com.privator.sdk_design.utils.systemviews.SystemViewLayoutOffsetListener

/**
 * What the call screen tells at its top: watermark, title, subtitle and the recording notice; [show]
 * picks which of them are in sight. While [considerSystemAwareHints] is on, it keeps clear of the status
 * bar.
 */
class PrivatorCallInfoWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), SystemViewLayoutObserver {

    enum class CallInfoComponents { WATERMARK, TITLE, SUBTITLE, RECORDING }

    private val binding = PrivatorWidgetCallInfoBinding.inflate(LayoutInflater.from(context), this)
    private var topInset = 0

    /** Whether the last [show] put any component in sight. */
    var isShowing = false
        private set

    var title: String?
        get() = binding.privatorTitle.text?.toString()
        set(value) {
            binding.privatorTitle.text = value
        }

    var subtitle: String?
        get() = binding.privatorSubtitle.text?.toString()
        set(value) {
            binding.privatorSubtitle.text = value
        }

    var recordingText: String?
        get() = binding.privatorRecording.text?.toString()
        set(value) {
            binding.privatorRecording.text = value
        }

    /** The recording notice is in sight only while the call is recorded. */
    var isRecording = false

    var considerSystemAwareHints = true
        set(value) {
            field = value
            if (value) setPadding(paddingLeft, topInset, paddingRight, paddingBottom)
        }

    init {
        orientation = VERTICAL
    }

    /**
     * Puts [components] in sight and the others out of it, fading the widget in, or out when none is
     * left; [listener] runs when the fade ends.
     */
    fun show(vararg components: CallInfoComponents, listener: (() -> Unit)? = null) {
        binding.privatorWatermark.visibility = visibleIf(CallInfoComponents.WATERMARK in components)
        binding.privatorTitle.visibility = visibleIf(CallInfoComponents.TITLE in components)
        binding.privatorSubtitle.visibility = visibleIf(CallInfoComponents.SUBTITLE in components)
        binding.privatorRecording.visibility = visibleIf(isRecording && CallInfoComponents.RECORDING in components)
        isShowing = components.any { it != CallInfoComponents.RECORDING || isRecording }
        val showing = isShowing
        animate().cancel()
        if (showing) visibility = VISIBLE
        animate().alpha(if (showing) 1f else 0f).setDuration(FADE_DURATION).withEndAction {
            if (!showing) visibility = GONE
            listener?.invoke()
        }.start()
    }

    private fun visibleIf(shown: Boolean) = if (shown) View.VISIBLE else View.GONE

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        context.scanForFragmentActivity()?.let { SystemViewLayoutOffsetListener.addObserver(it, this) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        context.scanForFragmentActivity()?.let { SystemViewLayoutOffsetListener.removeObserver(it, this) }
    }

    override fun onTopInsetChanged(pixels: Int) {
        topInset = pixels
        if (considerSystemAwareHints) setPadding(paddingLeft, pixels, paddingRight, paddingBottom)
    }

    override fun onLeftInsetChanged(pixels: Int) {}
    override fun onRightInsetChanged(pixels: Int) {}
    override fun onBottomInsetChanged(pixels: Int) {}

    companion object {
        const val FADE_DURATION = 250L
    }
}
