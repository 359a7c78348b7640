/*
 * Drives the call-action widget, which wraps a LinearLayout sheet and reports to one listener.
 * Clicks on its call actions and its audio-route action reach onCallActionClicked, and a route
 * picked in its bottom-sheet dialog reaches onBottomSheetItemClicked. The sheet's translationY
 * follows its state: 0 when expanded, above 0 when anchored and higher still when collapsed. Both
 * tests share the clicked list, and JUnit builds it anew for each test instance.
 */
package com.privator.sdk_design.call

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.privator.sdk_design.R
import com.privator.sdk_design.call.bottom_sheet.items.AudioRoute
import com.privator.sdk_design.call.widgets.PrivatorCallActionWidget
import com.privator.sdk_design.idle
import com.privator.sdk_design.themedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PrivatorCallActionWidgetTest {

    /**
     * Actions arrive as strings and routes as AudioRoute values, so one list records both kinds in
     * click order.
     */
    private val clicked = mutableListOf<Any>()
    private val listener = object : PrivatorCallActionWidget.Listener<String, AudioRoute> {
        override fun onCallActionClicked(action: String) { clicked += action }
        override fun onBottomSheetItemClicked(item: AudioRoute) { clicked += item }
    }

    /**
     * Builds a fresh activity and returns its content layout together with a widget bound to it,
     * so tests can read the sheet's translation.
     */
    private fun widget(): Pair<LinearLayout, PrivatorCallActionWidget<String, AudioRoute>> {
        lateinit var sheet: LinearLayout
        themedActivity { activity -> LinearLayout(activity).also { sheet = it } }
        return sheet to PrivatorCallActionWidget(sheet, listener)
    }

    @Test
    fun actionsReachTheListenerAndTheSheetMovesBetweenItsStates() {
        val (sheet, widget) = widget()
        (1..6).forEach { widget.addCallAction("action$it", "Action $it") }
        val route = widget.addAudioRouteAction("route", AudioRoute.LOUDSPEAKER)
        idle()
        // The route action takes a fixed view id from its AudioRoute, here the loudspeaker id.
        assertEquals(R.id.privator_id_loudspeaker, route.id)
        // Index 1 is the second action added, so the listener hears "action2" and then the route's
        // action string.
        widget.callActionItems[1].itemView.performClick()
        route.performClick()
        assertEquals(listOf("action2", "route"), clicked)

        assertTrue(widget.isAnchored)
        val anchored = sheet.translationY
        // A new widget starts anchored, partly pushed down, so its translation is positive.
        assertTrue(anchored > 0)
        widget.expand()
        idle()
        assertTrue(widget.isExpanded)
        assertEquals(0f, sheet.translationY)
        widget.collapse()
        idle()
        assertTrue(widget.isCollapsed)
        // Collapsed sits lower than anchored, so the translation grows past the anchored value.
        assertTrue(sheet.translationY > anchored)
        // Focus requested on the widget lands on the first call action's view.
        assertEquals(widget.callActionItems[0].itemView, widget.requestFocus())
    }

    @Test
    fun theBottomSheetListsTheAudioRoutesAndHandsOverTheOnePicked() {
        val (_, widget) = widget()
        val buds = AudioRoute.BLUETOOTH("00:11", "Buds", 80)
        widget.showBottomSheetItems("Audio output", listOf(AudioRoute.EARPIECE, AudioRoute.LOUDSPEAKER, buds), AudioRoute.LOUDSPEAKER)
        idle()
        // The bottom sheet is shown as a dialog, so its list is reached through the latest dialog
        // shown.
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.privator_recycler_view)!!
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        fun text(row: Int, id: Int) = rows[row].findViewById<android.widget.TextView>(id)!!
        assertEquals(listOf("Phone", "Speaker", "Buds"), rows.map { it.findViewById<android.widget.TextView>(R.id.privator_audio_item_title)!!.text.toString() })
        assertEquals("Battery 80%", text(2, R.id.privator_audio_item_subtitle).text.toString())
        // The selected flags follow the route passed as current: LOUDSPEAKER, the second row.
        assertEquals(listOf(false, true, false), rows.map { it.isSelected })

        rows[2].performClick()
        assertEquals(listOf<Any>(buds), clicked)
        // Picking a row hands its route to the listener and dismisses the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
