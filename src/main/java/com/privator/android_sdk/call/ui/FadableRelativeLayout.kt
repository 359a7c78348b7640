/*
 * Gives a RelativeLayout the same FadableViewGroup contract and view cache as
 * FadableConstraintLayout: the fade pivot comes from pivotViewId and the fade background is black.
 * Detaching clears the fading view.
 */
package com.privator.android_sdk.call.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.privator.sdk_design.widgets.FadableViewGroup
import com.privator.sdk_design.widgets.setFadingView

internal open class FadableRelativeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), FadableViewGroup<RelativeLayout> {

    /**
     * Stays NO_ID unless a caller sets it, so fadePivotViewId never returns null.
     */
    var pivotViewId: Int = NO_ID

    override val fadePivotViewId: Int?
        get() = pivotViewId

    override val fadeBackground: Drawable
        get() = ColorDrawable(Color.BLACK)

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Runs after the superclass detach, so the fading view is released once this layout has
        // left the window.
        this.setFadingView(null)
    }

    @SuppressLint("UseSparseArrays")
    private var viewCache: HashMap<Int, View?>? = null

    open fun findCachedViewById(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        // The map is created on first use; a null result is stored, so a later call for that id
        // searches again.
        return cache[id] ?: findViewById<View>(id).also { cache[id] = it }
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }
}
