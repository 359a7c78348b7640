package com.privator.android_sdk.call.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.util.HashMap

/**
 * <p>
 *     RecyclerView that stops a settling scroll when it is touched.
 * </p>
 */
internal class ScrollStopRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // Only a touch-down during a settling fling stops it; other events pass untouched.
        if (e.action == MotionEvent.ACTION_DOWN && scrollState == SCROLL_STATE_SETTLING)
            stopScroll()

        // Always false, so touches are never taken from the children here.
        return false
    }

    /**
     * Finds and keeps in the view memory cache the given view id
     * @param viewId the view id
     * @return View
     */
    fun findCachedView(viewId: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![viewId]
        if (view == null) {
            view = findViewById(viewId)
            // A null result is stored too, yet is looked up again next time.
            viewCache?.put(viewId, view)
        }
        return view
    }

    /**
     * Remove views from allocated memory
     */
    fun clearViewCache() {
        viewCache?.clear()
    }

    private var viewCache: HashMap<Int, View?>? = null
}
