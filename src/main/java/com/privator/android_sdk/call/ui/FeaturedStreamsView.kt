/*
 * Lays out one or two non-scrolling RecyclerViews side by side in a centered, single-row flexbox.
 * The left list is created and added while the view is constructed. The right one is created and
 * added the first time rightRecyclerView is read, and hasRightRecyclerView records that.
 * findItemPosition and shouldSpanPosition check that flag before touching the right list, so they
 * never create it themselves.
 */
package com.privator.android_sdk.call.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

@SuppressLint("ViewConstructor")
internal class FeaturedStreamsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FlexboxLayout(context, attrs, defStyleAttr) {

    var hasRightRecyclerView = false

    /**
     * Built and added before the init block runs, so it becomes the first flex child.
     */
    var leftRecyclerView: RecyclerView = createRecyclerView()

    var rightRecyclerView: RecyclerView? = null
        get() = field ?: run {
            field = createRecyclerView()
            hasRightRecyclerView = true
            field
        }

    init {
        flexDirection = FlexDirection.ROW
        alignItems = AlignItems.CENTER
        flexWrap = FlexWrap.NOWRAP
        justifyContent = JustifyContent.CENTER
    }

    private fun createRecyclerView() =
        ScrollStopRecyclerView(context).apply {
            // Without an item animator, item changes show at once rather than animating.
            itemAnimator = null
            isFocusable = false
            isFocusableInTouchMode = false
            layoutManager = NoScrollFlexboxLayoutManager(context).apply {
                flexWrap = FlexWrap.NOWRAP
                flexDirection = FlexDirection.COLUMN
                justifyContent = JustifyContent.FLEX_START
                alignItems = AlignItems.STRETCH
            }

            overScrollMode = View.OVER_SCROLL_NEVER
        }.also { addView(it, -1, -1) }

    fun findItemPosition(view: View): Int {
        val leftPosition = leftRecyclerView.findViewPosition(view)
        val rightPosition = if (hasRightRecyclerView) rightRecyclerView!!.findViewPosition(view) else null
        // The left list's result wins; -1 means neither list returned a position.
        return leftPosition ?: rightPosition ?: -1
    }


    fun shouldSpanPosition(position: Int): Boolean {

        val spanLeft =
            (leftRecyclerView.layoutManager as FlexboxLayoutManager).flexDirection == FlexDirection.ROW || leftRecyclerView.isLastPosition(position)
        val spanRight =
            hasRightRecyclerView && if ((rightRecyclerView!!.layoutManager as FlexboxLayoutManager).flexDirection != FlexDirection.ROW)
                rightRecyclerView!!.isLastPosition(position) else true
        return spanLeft || spanRight
    }

    private var viewCache: HashMap<Int, View?>? = null

    fun findCachedViewById(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        return cache[id] ?: findViewById<View>(id).also { cache[id] = it }
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    class NoScrollFlexboxLayoutManager(context: Context) :
        FlexboxLayoutManager(context) {
        /**
         * Both directions report false, so the list lays out its items but cannot be scrolled
         * through this manager.
         */
        override fun canScrollVertically() = false

        override fun canScrollHorizontally() = false
    }
}
