/*
 * Robolectric tests of the FadableViewGroup fade, run on a FrameLayout subclass that supplies a
 * black ColorDrawable and an optional pivot view id. One case checks three things: fadeOut adds a
 * cover view right below the pivot child, using the group's fadeBackground; the cover is fully
 * opaque once the looper idles; and fadeIn brings it to alpha 0 and runs both callbacks in call
 * order. The other case sets the group as its own fading view, so the fade changes the group's
 * alpha and adds no child.
 */
package com.privator.sdk_design.widgets

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import com.privator.sdk_design.idle
import com.privator.sdk_design.themedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FadableViewGroupTest {

    class Fadable(context: android.content.Context, override val fadePivotViewId: Int?) : FrameLayout(context), FadableViewGroup<FrameLayout> {
        override val fadeBackground: Drawable = ColorDrawable(Color.BLACK)
    }

    @Test
    fun aCoverBelowThePivotHidesTheContentOnFadeOutAndShowsItOnFadeIn() {
        lateinit var group: Fadable
        themedActivity { activity ->
            group = Fadable(activity, 42)
            group.addView(View(activity))
            group.addView(View(activity).apply { id = 42 })
            group
        }
        val done = mutableListOf<String>()
        group.fadeOut({ done += "out" })
        val cover = group.getFadingView()!!
        // The plain view stays at index 0 and the cover goes in at 1, pushing the pivot with id 42
        // to index 2.
        assertEquals(1, group.indexOfChild(cover))
        assertSame(group.fadeBackground, cover.background)
        idle()
        assertEquals(1f, cover.alpha)
        group.fadeIn({ done += "in" }, 0)
        assertEquals(0f, cover.alpha)
        assertEquals(listOf("out", "in"), done)
        assertEquals(42, group.getChildAt(2).id)
    }

    @Test
    fun aGroupThatIsItsOwnFadingViewFadesItself() {
        lateinit var group: Fadable
        themedActivity { activity -> Fadable(activity, null).also { group = it } }
        group.setFadingView(group)
        group.fadeOut()
        idle()
        assertEquals(0f, group.alpha)
        group.fadeIn()
        idle()
        assertEquals(1f, group.alpha)
        assertEquals(0, group.childCount)
    }
}
