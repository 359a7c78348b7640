/*
 * Inflates the progress layout into a vertical, horizontally centred group. It exposes the
 * progress bar and three text views so callers can fill them. setErrorOccurred switches between
 * the spinner and the error image, so exactly one of the two is visible after each call.
 */
package com.privator.sdk_design.whiteboard.layout

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.privator.sdk_design.databinding.PrivatorProgressViewLayoutBinding

/**
 * The progress of an upload to the whiteboard: title, subtitle, progress in percent, or the error mark
 * once it failed.
 */
class PrivatorWhiteboardUploadProgressLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val binding = PrivatorProgressViewLayoutBinding.inflate(LayoutInflater.from(context), this)

    val progressBar: CircularProgressIndicator?
        get() = binding.privatorWhiteboardProgressProgressBar

    val progressText: TextView?
        get() = binding.privatorWhiteboardProgressProgressText

    val progressTitle: TextView?
        get() = binding.privatorWhiteboardProgressTitle

    val progressSubtitle: TextView?
        get() = binding.privatorWhiteboardProgressSubtitle

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }

    /**
     * Passing false brings back the progress bar and hides the error image. The title, subtitle
     * and percent texts are left as they are either way.
     */
    fun setErrorOccurred(error: Boolean) {
        binding.privatorWhiteboardProgressErrorImage.visibility = if (error) View.VISIBLE else View.GONE
        binding.privatorWhiteboardProgressProgressBar.visibility = if (error) View.GONE else View.VISIBLE
    }
}
