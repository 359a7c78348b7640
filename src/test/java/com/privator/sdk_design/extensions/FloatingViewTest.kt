/*
 * Tests makeFloating, which lets a view be dragged within an area between a top view and a bottom
 * view and snaps it into a corner on release. floatingPreview builds a 200x200 preview in a frame
 * with a 100-pixel top bar and a 50-pixel bottom bar, starting in the bottom-right corner. The
 * listener records unhooking, snaps, clicks and double taps in order, and touch sends synthetic
 * motion events straight to the preview.
 */
package com.privator.sdk_design.extensions

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.privator.sdk_design.idle
import com.privator.sdk_design.themedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FloatingViewTest {

    private lateinit var area: FrameLayout
    private lateinit var top: View
    private lateinit var bottom: View
    private lateinit var preview: View
    private val events = mutableListOf<String>()
    private val listener = object : FloatingViewCornerSnappedListener {
        override fun onSnap(corner: CORNER) { events += "snap $corner" }
        override fun onUnHooked(fromCorner: CORNER) { events += "unhooked $fromCorner" }
    }

    private fun floatingPreview() {
        themedActivity { activity ->
            area = FrameLayout(activity)
            top = View(activity).also { area.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100)) }
            bottom = View(activity).also { area.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 50, android.view.Gravity.BOTTOM)) }
            preview = View(activity).also { area.addView(it, FrameLayout.LayoutParams(200, 200)) }
            area
        }
        preview.makeFloating(area, top, bottom, CORNER.BOTTOM_RIGHT, listener, View.OnClickListener { events += "click" },
            object : OnDoubleClickListener { override fun onDoubleClick() { events += "double" } })
    }

    private fun touch(action: Int, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        // Each event comes from the MotionEvent pool, so it is recycled once it has been
        // dispatched.
        MotionEvent.obtain(time, time, action, x, y, 0).also { preview.dispatchTouchEvent(it) }.recycle()
    }

    @Test
    fun startsInItsCornerAndSnapsToTheNearestOneWhenDropped() {
        floatingPreview()
        assertTrue(preview.isFloating())
        assertEquals(CORNER.BOTTOM_RIGHT, preview.currentCorner)
        // Bottom-right means x = area width − 200 and y = area height − 50 − 200, so the preview
        // rests just above the bottom bar.
        assertEquals((area.width - 200).toFloat(), preview.x)
        assertEquals((area.height - 50 - 200).toFloat(), preview.y)

        touch(MotionEvent.ACTION_DOWN, preview.x + 10, preview.y + 10)
        // Dropping near the top left, at (20, 120), makes top-left the nearest corner.
        touch(MotionEvent.ACTION_MOVE, 20f, 120f)
        touch(MotionEvent.ACTION_UP, 20f, 120f)
        idle()

        assertEquals(CORNER.TOP_LEFT, preview.getCurrentCorner())
        assertEquals(0f, preview.x)
        // The top-left corner sits at x 0, just under the 100-pixel top bar, so y is 100.
        assertEquals(100f, preview.y)
        // Leaving the start corner is reported before the snap into the new one.
        assertEquals(listOf("unhooked BOTTOM_RIGHT", "snap TOP_LEFT"), events)
    }

    @Test
    fun aTapClicksAndADoubleTapReachesItsListenerOnlyWhenEnabled() {
        floatingPreview()
        // Before the double-tap listener is enabled, this double click is ignored, so only one
        // "double" is recorded.
        preview.performNestedDoubleClick()
        preview.setHasDoubleTapListener(true)
        preview.performNestedDoubleClick()
        idle()
        assertEquals(listOf("double"), events)
        preview.setHasDoubleTapListener(false)
        touch(MotionEvent.ACTION_DOWN, preview.x + 10, preview.y + 10)
        // A down and an up at the same spot count as a tap and reach the click listener.
        touch(MotionEvent.ACTION_UP, preview.x + 10, preview.y + 10)
        assertEquals(listOf("double", "click"), events)
    }
}
