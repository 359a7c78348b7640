/*
 * Shows a fresh dialog on each call to show, after dismissing any earlier one, so at most one
 * editor is held at a time. The field starts with the old text. A watcher shows the data-loss
 * notice whenever the current text differs from that old text. Accept closes the dialog and then
 * passes the edited text to the listener; cancel only closes it. isVisible and dismiss both act on
 * the stored dialog.
 */
package com.privator.sdk_design.whiteboard.dialog

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.FragmentActivity
import com.privator.sdk_design.R
import com.privator.sdk_design.databinding.PrivatorWhiteboardTextEditorBinding

/**
 * Edits a text of the whiteboard. Accepting hands the text to the listener; cancelling drops it, which
 * the editor warns of once the text differs from the one it started with.
 */
class PrivatorWhiteboardTextEditorDialog {

    interface PrivatorWhiteboardTextEditorWidgetListener {
        fun onTextEditConfirmed(newText: String)
    }

    private var dialog: AppCompatDialog? = null

    val isVisible: Boolean
        get() = dialog?.isShowing == true

    fun show(activity: FragmentActivity, oldText: String?, listener: PrivatorWhiteboardTextEditorWidgetListener) {
        dismiss()
        val binding = PrivatorWhiteboardTextEditorBinding.inflate(activity.layoutInflater)
        val dialog = AppCompatDialog(activity)
        binding.privatorWhiteboardEditText.setText(oldText)
        // The notice is hidden before the watcher is attached. setText above has already run by
        // then, so filling in the old text never shows the notice.
        binding.privatorWhiteboardDataLossTextView.visibility = View.GONE
        binding.privatorWhiteboardEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Both sides go through orEmpty, so a null old text and an empty field count as
                // unchanged. Typing a letter and deleting it again hides the notice once more.
                val changed = s?.toString().orEmpty() != oldText.orEmpty()
                binding.privatorWhiteboardDataLossTextView.visibility = if (changed) View.VISIBLE else View.GONE
            }
        })
        binding.privatorAcceptButton.label = activity.getString(R.string.privator_whiteboard_text_accept)
        binding.privatorAcceptButton.setOnClickListener {
            // The dialog is closed before the callback, so the listener sees the editor already
            // gone.
            dialog.dismiss()
            listener.onTextEditConfirmed(binding.privatorWhiteboardEditText.text?.toString().orEmpty())
        }
        binding.privatorCancelButton.label = activity.getString(R.string.privator_whiteboard_text_cancel)
        binding.privatorCancelButton.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(binding.root)
        dialog.show()
        // The dialog is stored only after show. A dialog closed by its own buttons stays stored,
        // with isVisible false, until the next dismiss or show.
        this.dialog = dialog
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
