package com.privator.sdk_design.chat.widgets

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.button.MaterialButton
import com.privator.sdk_design.R

/**
 * The chat's input: a text field and its send button. The button is enabled only while there is text to
 * send; sending hands the text, trimmed, to the callback and empties the field.
 */
class PrivatorChatInputLayoutWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var callback: PrivatorChatInputLayoutEventListener? = null

    val input: EditText? = AppCompatEditText(context)

    private val sendButton = MaterialButton(context).apply {
        setText(R.string.privator_chat_send)
        isEnabled = false
    }

    private val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            sendButton.isEnabled = !s.isNullOrBlank()
            callback?.onTextChanged(s?.toString().orEmpty())
        }
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(sendButton)
        input?.addTextChangedListener(watcher)
        sendButton.setOnClickListener { send() }
    }

    fun setCallback(callback: PrivatorChatInputLayoutEventListener?) {
        this.callback = callback
    }

    private fun send() {
        val text = input?.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return
        callback?.onSendClicked(text)
        input?.setText("")
    }

    /** Lets go of the callback and stops following the text. */
    fun dispose() {
        input?.removeTextChangedListener(watcher)
        callback = null
    }
}
