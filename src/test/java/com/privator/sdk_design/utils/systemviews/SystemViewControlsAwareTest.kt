/*
 * Checks SystemViewLayoutOffsetListener, which passes an activity's window insets to registered
 * observers, one side at a time. Recorder logs each callback as its side and pixel value. An
 * observer added after insets have arrived hears all four sides at once, and later insets reach
 * observers only for the sides that changed. removeOnInsetChanged drops an observer after its
 * first change, getOffsets replays the current offsets for all four sides, and after the activity
 * is destroyed observers hear nothing.
 */
package com.privator.sdk_design.utils.systemviews

import android.graphics.Insets
import android.view.WindowInsets
import androidx.appcompat.app.AppCompatActivity
import com.privator.sdk_design.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SystemViewControlsAwareTest {

    class Recorder : SystemViewLayoutObserver {
        val heard = mutableListOf<String>()
        override fun onTopInsetChanged(pixels: Int) { heard += "top $pixels" }
        override fun onLeftInsetChanged(pixels: Int) { heard += "left $pixels" }
        override fun onRightInsetChanged(pixels: Int) { heard += "right $pixels" }
        override fun onBottomInsetChanged(pixels: Int) { heard += "bottom $pixels" }
    }

    @Test
    fun observersHearTheInsetsThatChangeUntilTheyLeaveOrTheActivityEnds() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup so that it applies when the activity creates its views.
        controller.get().setTheme(R.style.PrivatorSDKDesign_Theme_Call)
        val activity = controller.setup().get()
        // Dispatches insets through the decor view as the system would, with left and right always
        // 0.
        fun insets(top: Int, bottom: Int) = activity.window.decorView.dispatchApplyWindowInsets(
            WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, top, 0, bottom)).build())
        val staying = Recorder()
        val once = Recorder()
        SystemViewLayoutOffsetListener.addObserver(activity, staying)
        insets(0, 0)
        SystemViewLayoutOffsetListener.addObserver(activity, once, removeOnInsetChanged = true)
        // Added after insets exist, this observer hears all four current values straight away.
        assertEquals(listOf("top 0", "left 0", "right 0", "bottom 0"), once.heard)

        staying.heard.clear()
        once.heard.clear()
        insets(24, 48)
        insets(24, 0)
        // Only changed sides are reported: the second dispatch changes just the bottom, from 48 to
        // 0.
        assertEquals(listOf("top 24", "bottom 48", "bottom 0"), staying.heard)
        // once hears both changes from the first dispatch but nothing from the second, so it is
        // removed after a whole dispatch, not after one callback.
        assertEquals(listOf("top 24", "bottom 48"), once.heard)

        staying.heard.clear()
        SystemViewLayoutOffsetListener.getOffsets(activity)
        // getOffsets replays every side to the remaining observer, whether or not it changed.
        assertEquals(listOf("top 24", "left 0", "right 0", "bottom 0"), staying.heard)

        controller.destroy()
        staying.heard.clear()
        SystemViewLayoutOffsetListener.getOffsets(activity)
        // After destroy, no observer is called.
        assertEquals(emptyList<String>(), staying.heard)
    }
}
