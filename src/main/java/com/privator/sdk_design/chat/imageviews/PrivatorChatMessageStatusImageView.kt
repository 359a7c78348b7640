/*
 * Maps each message state to a tint and a spoken description, so colour and screen reader tell the
 * same thing. Each State pairs a colour resource with a string resource, and setState resolves
 * both against the view's context. A new view starts as PENDING.
 */
package com.privator.sdk_design.chat.imageviews

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.privator.sdk_design.R

/**
 * The status of an own chat message, told by colour: grey while it is sent, dark once sent, blue once seen.
 */
class PrivatorChatMessageStatusImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Both values are resource ids, not a colour or a text; setState resolves them each time it is
     * called.
     */
    enum class State(val color: Int, val description: Int) {
        PENDING(R.color.privator_muted, R.string.privator_message_status_pending),
        SENT(R.color.privator_text_dark, R.string.privator_message_status_sent),
        SEEN(R.color.privator_accent, R.string.privator_message_status_seen)
    }

    init {
        // Gives a fresh view a tint and a description before any caller sets a state.
        setState(State.PENDING)
    }

    fun setState(state: State) {
        // ColorStateList.valueOf makes one flat colour for every view state, so pressed or
        // disabled looks do not change the tint.
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(ContextCompat.getColor(context, state.color)))
        contentDescription = context.getString(state.description)
    }
}
