package com.privator.sdk_design.chat.layout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.privator.sdk_design.chat.imageviews.PrivatorChatMessageStatusImageView
import com.privator.sdk_design.databinding.PrivatorChatMessageBaseBinding

/**
 * A chat message row: the bubble ([dataViewContainer]) that holds the message's own view, its time and,
 * for own messages, its status. Its colours come from the PrivatorSDKDesign.ChatMessage theme it is made
 * with. It has an id of its own, so that a ConstraintSet can pin the bubble to it.
 */
open class PrivatorBaseChatMessageLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val baseBinding = PrivatorChatMessageBaseBinding.inflate(LayoutInflater.from(context), this)

    val timestampTextView: TextView?
        get() = baseBinding.privatorTimestampView

    val statusView: PrivatorChatMessageStatusImageView?
        get() = baseBinding.privatorStatusView

    val dataViewContainer: View?
        get() = baseBinding.privatorDataViewContainer

    init {
        if (id == NO_ID) id = View.generateViewId()
        if (layoutParams == null) layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun showStatus(show: Boolean) {
        baseBinding.privatorStatusView.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** Puts the message's own view, [layout], in the bubble. */
    protected fun inflateDataView(@LayoutRes layout: Int): View =
        baseBinding.privatorDataView.apply { layoutResource = layout }.inflate()
}
