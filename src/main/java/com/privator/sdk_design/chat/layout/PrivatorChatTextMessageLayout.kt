/*
 * Adds the text layout to the base row's bubble when the view is built, and exposes its text view.
 */
package com.privator.sdk_design.chat.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.privator.sdk_design.R
import com.privator.sdk_design.databinding.PrivatorChatMessageTextDataBinding

/**
 * A chat message of text.
 */
class PrivatorChatTextMessageLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PrivatorBaseChatMessageLayout(context, attrs, defStyleAttr) {

    /**
     * This runs in the property initializer, after the base class has made its binding. The stub
     * is replaced by the view it inflates, so it can be inflated only once.
     */
    val messageTextView: TextView? =
        PrivatorChatMessageTextDataBinding.bind(inflateDataView(R.layout.privator_chat_message_text_data)).privatorDataView
}
