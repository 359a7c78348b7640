package com.privator.android_sdk.call.ui

import android.graphics.Rect
import android.os.Build
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.privator.sdk_design.extensions.dp2px

/**
 * The SpaceItemDecoration class is used to set space between items in a RecyclerView.
 *
 * @property spacing [Float] spacing value in dp
 * @constructor Create SpaceItemDecoration
 */
class SpaceItemDecoration(private val spacing: Float) : RecyclerView.ItemDecoration() {

    /**
     * Every item gets a right offset except the first, which gets one only when the parent has end
     * padding. Only the last item gets a left offset, and only when the parent has start padding.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

        // This is RecyclerView.NO_POSITION (-1) for a view with no adapter position. Such a view
        // gets the right spacing. If the adapter is null or empty, the last index is also -1, so
        // the left padding check applies to it too.
        val position = parent.getChildAdapterPosition(view)
        // compute parent padding
        val paddingLeft = if (Build.VERSION.SDK_INT >= 17) parent.paddingStart else parent.paddingLeft
        val paddingRight = if (Build.VERSION.SDK_INT >= 17) parent.paddingEnd else parent.paddingRight

        // set right offset to all adapter items
        outRect.right = parent.context.dp2px(
                // add spacing to the calculated position
                // and if position is 0 (first item) then add
                // spacing only if there's a right padding present
                when (position) {
                    // if position is the first, check for right padding
                    0 -> when {
                        // if there's a right padding add spacing
                        paddingRight > 0 -> spacing
                        // no item spacing if there's no right padding
                        else -> 0f
                    }
                    // otherwise add spacing
                    else -> spacing
                })

        // if item position is last and
        // there's a left padding, then add an extra spacing to item
        //
        // if there's no left padding, then do not add item spacing
        outRect.left = parent.context.dp2px(
                // add spacing to left offset only for last item
                // and only if left padding for parent is added
                when (position) {
                    (parent.adapter?.itemCount ?: 0) - 1 -> when {
                        // no item spacing if there's no left padding
                        paddingLeft <= 0 -> 0f
                        // otherwise spacing is added for last item
                        else -> spacing
                    }
                    // no spacing for the other items
                    else -> 0f
                })
    }
}
