/*
 * Exercises two call-screen widgets inside a themed activity, running the main looper with idle()
 * after each change so that animations and posted work finish. The info widget shows only the
 * components named in show and hides itself when given none, calling its listener each time. The
 * user-info widget appears at full alpha and fades out after HideableWidget.HIDE_DELAY unless
 * cancelTimer stops it.
 */
package com.privator.sdk_design.call

import android.view.View
import android.widget.FrameLayout
import com.privator.sdk_design.R
import com.privator.sdk_design.call.widgets.PrivatorCallInfoWidget
import com.privator.sdk_design.call.widgets.PrivatorCallInfoWidget.CallInfoComponents
import com.privator.sdk_design.call.widgets.PrivatorCallUserInfoWidget
import com.privator.sdk_design.idle
import com.privator.sdk_design.themedActivity
import com.privator.sdk_design.widgets.HideableWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallWidgetsTest {

    @Test
    fun callInfoShowsOnlyTheComponentsAskedForAndHidesWhenNoneIs() {
        lateinit var info: PrivatorCallInfoWidget
        // The widget becomes the activity's content and is captured in the lambda, since
        // themedActivity returns only the activity.
        themedActivity { activity -> PrivatorCallInfoWidget(activity).also { info = it } }
        info.title = "Connecting"
        info.isRecording = false
        var shown = 0
        info.show(CallInfoComponents.TITLE, CallInfoComponents.RECORDING) { shown++ }
        idle()
        assertTrue(info.isShowing)
        assertEquals(1, shown)
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.privator_title)!!.visibility)
        // The watermark was not asked for, so it stays gone; RECORDING was asked for, but
        // isRecording is false, so that view is gone too.
        assertEquals(View.GONE, info.findViewById<View>(R.id.privator_watermark)!!.visibility)
        assertEquals(View.GONE, info.findViewById<View>(R.id.privator_recording)!!.visibility)

        // With no components, show hides the whole widget, yet the listener still runs once more,
        // bringing shown to 2.
        info.show(listener = { shown++ })
        idle()
        assertFalse(info.isShowing)
        assertEquals(View.GONE, info.visibility)
        assertEquals(2, shown)
    }

    @Test
    fun userInfoShownHidesItselfAfterItsDelayUnlessItsTimerIsCancelled() {
        lateinit var userInfo: PrivatorCallUserInfoWidget
        themedActivity { activity -> FrameLayout(activity).apply { addView(PrivatorCallUserInfoWidget(activity).also { userInfo = it }) } }
        // Starting at alpha 0 lets the test see the toggle raise alpha to 1.
        userInfo.alpha = 0f
        val states = mutableListOf<Boolean>()
        userInfo.toggleVisibility(true) { states += it }
        idle()
        assertEquals(1f, userInfo.alpha)
        idle(HideableWidget.HIDE_DELAY)
        assertEquals(0f, userInfo.alpha)
        // The callback fired only for the show, not for the automatic hide after the delay.
        assertEquals(listOf(true), states)

        userInfo.toggleVisibility(true)
        idle()
        // Once the timer is cancelled, the delay passes without a fade, so alpha stays at 1.
        userInfo.cancelTimer()
        idle(HideableWidget.HIDE_DELAY)
        assertEquals(1f, userInfo.alpha)
    }
}
