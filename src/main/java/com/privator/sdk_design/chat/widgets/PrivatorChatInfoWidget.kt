/*
 * Builds its layout in code: a 36dp user avatar beside a vertical stack of the contact's name over
 * a state line. setState maps each state to a text and a colour. When the text is empty, the state
 * line is removed and the name stands alone. init sets UNKNOWN first, so the line starts hidden.
 * Callers fill in the name; this class never writes it.
 */
package com.privator.sdk_design.chat.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.privator.sdk_design.R
import com.privator.sdk_design.call.imageviews.PrivatorAvatarImageView
import com.privator.sdk_design.extensions.dp2px

/**
 * Who the chat is with, in the toolbar: picture, name, and their state (online, typing, ...).
 */
class PrivatorChatInfoWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * These are classes, not objects, so each state is made anew with (). setState matches them by
     * type.
     */
    sealed class PrivatorChatInfoWidgetState {
        class CONNECTING : PrivatorChatInfoWidgetState()
        class ONLINE : PrivatorChatInfoWidgetState()
        /**
         * A null lastLogin shows the plain offline text instead of the last-login text.
         */
        class OFFLINE(val lastLogin: String?) : PrivatorChatInfoWidgetState()
        class TYPING : PrivatorChatInfoWidgetState()
        class UNKNOWN : PrivatorChatInfoWidgetState()
        class WAITING_FOR_NETWORK : PrivatorChatInfoWidgetState()
    }

    val contactImageView: PrivatorAvatarImageView? = PrivatorAvatarImageView(context).apply {
        type = PrivatorAvatarImageView.Type.USER
    }

    /**
     * Only callers set this text; setState leaves it alone.
     */
    val contactNameView: TextView? = TextView(context)

    private val stateView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The avatar is a 36dp square with an 8dp gap before the text stack.
        val size = context.dp2px(36f)
        addView(contactImageView, LayoutParams(size, size).apply { marginEnd = context.dp2px(8f) })
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(contactNameView)
            addView(stateView)
        })
        setState(PrivatorChatInfoWidgetState.UNKNOWN())
    }

    /** Tells the state; live states (online, typing) stand out in colour, an unknown one shows nothing. */
    fun setState(state: PrivatorChatInfoWidgetState) {
        // For example, OFFLINE("12:05") formats the last-login string with "12:05", while
        // OFFLINE(null) falls back to the plain offline string.
        val text = when (state) {
            is PrivatorChatInfoWidgetState.CONNECTING -> context.getString(R.string.privator_chat_state_connecting)
            is PrivatorChatInfoWidgetState.ONLINE -> context.getString(R.string.privator_chat_state_online)
            is PrivatorChatInfoWidgetState.OFFLINE -> state.lastLogin?.let { context.getString(R.string.privator_chat_state_last_login, it) }
                ?: context.getString(R.string.privator_chat_state_offline)
            is PrivatorChatInfoWidgetState.TYPING -> context.getString(R.string.privator_chat_state_typing)
            is PrivatorChatInfoWidgetState.UNKNOWN -> ""
            is PrivatorChatInfoWidgetState.WAITING_FOR_NETWORK -> context.getString(R.string.privator_chat_state_waiting_for_network)
        }
        // Only ONLINE and TYPING count as live. Every other state, including the hidden UNKNOWN,
        // gets the muted colour.
        val live = state is PrivatorChatInfoWidgetState.ONLINE || state is PrivatorChatInfoWidgetState.TYPING
        stateView.text = text
        // GONE frees the line's space, so the text stack shrinks to the name alone.
        stateView.visibility = if (text.isEmpty()) GONE else VISIBLE
        stateView.setTextColor(ContextCompat.getColor(context, if (live) R.color.privator_accent else R.color.privator_muted))
    }
}
