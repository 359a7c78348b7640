/*
 * Checks four chat widgets built inside the call-themed activity. The input widget reports every
 * text change, sends trimmed non-blank text and clears itself, and stops sending after dispose.
 * The unread-messages widget adds up new messages and lowers the count as the list position nears
 * them. The chat info widget shows a contact's state with its own colour per state, and text
 * message layouts take bubble and text colours from the style they are built with.
 */
package com.privator.sdk_design.chat

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.material.card.MaterialCardView
import com.privator.sdk_design.R
import com.privator.sdk_design.chat.imageviews.PrivatorChatMessageStatusImageView.State
import com.privator.sdk_design.chat.layout.PrivatorChatTextMessageLayout
import com.privator.sdk_design.chat.widgets.PrivatorChatInfoWidget
import com.privator.sdk_design.chat.widgets.PrivatorChatInfoWidget.PrivatorChatInfoWidgetState
import com.privator.sdk_design.chat.widgets.PrivatorChatInputLayoutEventListener
import com.privator.sdk_design.chat.widgets.PrivatorChatInputLayoutWidget
import com.privator.sdk_design.chat.widgets.PrivatorChatUnreadMessagesScrollDownClickedListener
import com.privator.sdk_design.chat.widgets.PrivatorChatUnreadMessagesWidget
import com.privator.sdk_design.themedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatWidgetsTest {

    @Test
    fun theInputHandsOverTypedTextAndRefusesAnEmptyOne() {
        lateinit var widget: PrivatorChatInputLayoutWidget
        themedActivity { activity -> PrivatorChatInputLayoutWidget(activity).also { widget = it } }
        val sent = mutableListOf<String>()
        val typed = mutableListOf<String>()
        widget.setCallback(object : PrivatorChatInputLayoutEventListener {
            override fun onSendClicked(text: String) { sent += text }
            override fun onTextChanged(text: String) { typed += text }
        })
        // The send control is taken as the widget's second child, so this test depends on that
        // child order.
        val send = widget.getChildAt(1)
        widget.input!!.setText("   ")
        // Text of spaces only leaves send disabled, and the click that follows sends nothing.
        assertTrue(!send.isEnabled)
        send.performClick()
        widget.input!!.setText(" hello ")
        send.performClick()
        // The text is trimmed before it is handed over: " hello " arrives as "hello".
        assertEquals(listOf("hello"), sent)
        assertEquals("", widget.input!!.text.toString())
        // Every setText is reported, including the clear after sending, which gives the empty
        // third entry.
        assertEquals(listOf("   ", " hello ", ""), typed)

        widget.dispose()
        widget.input!!.setText("later")
        send.performClick()
        // After dispose, the click sends nothing, so the list still holds only the first message.
        assertEquals(listOf("hello"), sent)
    }

    @Test
    fun unreadMessagesAreCountedUntilTheListScrollsDownToThem() {
        lateinit var widget: PrivatorChatUnreadMessagesWidget
        themedActivity { activity -> PrivatorChatUnreadMessagesWidget(activity).also { widget = it } }
        var scrolled = 0
        widget.setCallback(object : PrivatorChatUnreadMessagesScrollDownClickedListener {
            override fun onScrollDownClicked() { scrolled++ }
        })
        widget.incrementUnreadMessages(3)
        widget.incrementUnreadMessages()
        // 3 plus the default increment of 1 gives 4.
        assertEquals("4 new", widget.text.toString())
        widget.updatePosition(2)
        // A position of 2 leaves two unread messages in the label.
        assertEquals("2 new", widget.text.toString())
        widget.performClick()
        widget.updatePosition(0)
        // The click reports one scroll-down request, and position 0 turns the label to "Down" with
        // no count.
        assertEquals(1, scrolled)
        assertEquals("Down", widget.text.toString())
    }

    @Test
    fun chatInfoTellsTheContactState() {
        lateinit var widget: PrivatorChatInfoWidget
        themedActivity { activity -> PrivatorChatInfoWidget(activity).also { widget = it } }
        // The state text is the second child of the widget's second child, a LinearLayout, so this
        // lookup ties the test to that layout.
        val state = ((widget.getChildAt(1) as LinearLayout).getChildAt(1) as TextView)
        widget.setState(PrivatorChatInfoWidgetState.OFFLINE("yesterday"))
        assertEquals("Last seen yesterday", state.text.toString())
        val offline = state.currentTextColor
        widget.setState(PrivatorChatInfoWidgetState.TYPING())
        assertEquals("Typing…", state.text.toString())
        // Typing is drawn in a different text colour than the offline state.
        assertNotEquals(offline, state.currentTextColor)
        widget.setState(PrivatorChatInfoWidgetState.UNKNOWN())
        // UNKNOWN hides the state line altogether.
        assertEquals(android.view.View.GONE, state.visibility)
    }

    @Test
    fun aTextMessageTakesTheColoursOfItsAuthorAndCanBePinnedByAConstraintSet() {
        val activity = themedActivity()
        val mine = PrivatorChatTextMessageLayout(ContextThemeWrapper(activity, R.style.PrivatorSDKDesign_ChatMessage_LoggedUser))
        val other = PrivatorChatTextMessageLayout(ContextThemeWrapper(activity, R.style.PrivatorSDKDesign_ChatMessage_OtherUser))
        // Reads the default colour of the card behind the message, so the two styles can be
        // compared.
        fun bubble(layout: PrivatorChatTextMessageLayout) = (layout.dataViewContainer as MaterialCardView).cardBackgroundColor.defaultColor
        assertNotEquals(bubble(mine), bubble(other))
        assertNotEquals(mine.messageTextView!!.currentTextColor, other.messageTextView!!.currentTextColor)

        mine.statusView!!.setState(State.SEEN)
        // The SEEN state also sets a spoken description for accessibility.
        assertEquals("Seen", mine.statusView!!.contentDescription)
        // Cloning needs the message layout to be a ConstraintLayout whose children all have ids;
        // otherwise ConstraintSet throws, so the test passes only if applying the set succeeds.
        ConstraintSet().apply {
            clone(mine)
            connect(mine.dataViewContainer!!.id, ConstraintSet.END, mine.id, ConstraintSet.END, 16)
            applyTo(mine)
        }
    }
}
