/*
 * Scans every layout manager position to find a view's adapter position. The last-position check
 * compares against the attached child count, so with three children position 2 is last.
 */
package com.privator.android_sdk.call.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal fun RecyclerView.findViewPosition(view: View): Int? {
    if (layoutManager == null) return null

    (0 until layoutManager?.itemCount!!).forEach {
        if (layoutManager?.findViewByPosition(it) == view) return it
    }

    return null
}

internal fun RecyclerView.isLastPosition(position: Int) = position == (layoutManager?.childCount ?: 0) - 1
