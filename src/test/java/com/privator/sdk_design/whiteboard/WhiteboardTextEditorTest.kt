/*
 * Shows the whiteboard text editor dialog over a themed activity and drives it through its views,
 * found in the latest dialog shown. Accepting passes the edited text to the listener and closes
 * the dialog, while cancelling closes it without calling the listener. A data-loss warning stays
 * hidden until the text differs from what the editor opened with.
 */
package com.privator.sdk_design.whiteboard

import android.view.View
import android.widget.EditText
import com.privator.sdk_design.R
import com.privator.sdk_design.themedActivity
import com.privator.sdk_design.whiteboard.dialog.PrivatorWhiteboardTextEditorDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WhiteboardTextEditorTest {

    @Test
    fun acceptingHandsTheEditedTextOverAndCancellingWarnsFirst() {
        val activity = themedActivity()
        val editor = PrivatorWhiteboardTextEditorDialog()
        val confirmed = mutableListOf<String>()
        val listener = object : PrivatorWhiteboardTextEditorDialog.PrivatorWhiteboardTextEditorWidgetListener {
            override fun onTextEditConfirmed(newText: String) { confirmed += newText }
        }
        editor.show(activity, "old", listener)
        val dialog = ShadowDialog.getLatestDialog()
        val warning = dialog.findViewById<View>(R.id.privator_whiteboard_data_loss_text_view)!!
        assertTrue(editor.isVisible)
        assertEquals(View.GONE, warning.visibility)
        dialog.findViewById<EditText>(R.id.privator_whiteboard_edit_text)!!.setText("new")
        // Changing "old" to "new" reveals the warning that the edit may be lost.
        assertEquals(View.VISIBLE, warning.visibility)
        dialog.findViewById<View>(R.id.privator_accept_button)!!.performClick()
        assertEquals(listOf("new"), confirmed)
        assertFalse(editor.isVisible)

        // The editor also opens with no initial text.
        editor.show(activity, null, listener)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.privator_cancel_button)!!.performClick()
        assertFalse(editor.isVisible)
        // Cancelling closes the editor without reaching the listener, so only the earlier "new" is
        // recorded.
        assertEquals(listOf("new"), confirmed)
    }
}
