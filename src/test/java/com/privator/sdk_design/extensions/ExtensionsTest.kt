/*
 * Covers view extension functions. findNextDPADFocus returns the view that focus would move to for
 * a D-pad key within a given root, or null for any other key. performNestedClick clicks a button
 * nested in a row. getCallThemeAttribute reads a style from the call theme, falling back to the
 * default call theme when the context's theme lacks it.
 */
package com.privator.sdk_design.extensions

import android.view.KeyEvent
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.view.ContextThemeWrapper
import com.privator.sdk_design.R
import com.privator.sdk_design.themedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {

    @Test
    fun dpadKeysMoveTheFocusAndConfirmClicksTheNestedButton() {
        lateinit var left: Button
        lateinit var right: Button
        lateinit var row: LinearLayout
        val activity = themedActivity { activity ->
            row = LinearLayout(activity)
            // Robolectric runs in touch mode, where requestFocus only succeeds on views focusable
            // in touch mode.
            left = Button(activity).also { it.isFocusableInTouchMode = true; row.addView(it) }
            right = Button(activity).also { it.isFocusableInTouchMode = true; row.addView(it) }
            FrameLayout(activity).apply { addView(row) }
        }
        left.requestFocus()
        assertSame(right, activity.findNextDPADFocus(KeyEvent.KEYCODE_DPAD_RIGHT, row))
        // A volume key is not a D-pad direction, so no target is returned.
        assertNull(activity.findNextDPADFocus(KeyEvent.KEYCODE_VOLUME_UP, row))

        var clicks = 0
        right.setOnClickListener { clicks++ }
        // The row has no click listener of its own; the single count shows that the nested click
        // reached right exactly once.
        row.performNestedClick()
        assertEquals(1, clicks)
    }

    @Test
    fun callThemeStylesComeFromTheThemeOrElseFromTheDefaultCallTheme() {
        val activity = themedActivity()
        val index = R.styleable.PrivatorSDKDesign_Theme_Call_privator_torriVikStyle
        assertEquals(R.style.PrivatorSDKDesign_TorriVik, activity.getCallThemeAttribute(index))
        // A plain Material Components theme lacks the call-theme attribute, so the same style must
        // come from the default call theme.
        val plain = ContextThemeWrapper(activity.applicationContext, R.style.Theme_MaterialComponents)
        assertEquals(R.style.PrivatorSDKDesign_TorriVik, plain.getCallThemeAttribute(index))
    }
}
