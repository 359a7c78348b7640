/*
 * Adds the FadableViewGroup contract to a rounded ConstraintLayout, with a settable fade pivot id,
 * a black fade background and a lazily built id-to-view cache. On detach it clears the fading view
 * and removes the pointer views before dropping pointerViewMatrix.
 */
package com.privator.android_sdk.call.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.privator.sdk_design.layout.RoundableConstraintLayout
import com.privator.sdk_design.widgets.FadableViewGroup
import com.privator.sdk_design.widgets.setFadingView

internal open class FadableConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RoundableConstraintLayout(context, attrs, defStyleAttr), FadableViewGroup<ConstraintLayout> {

    /**
     * Defaults to NO_ID, so fadePivotViewId never returns null.
     */
    var pivotViewId: Int = NO_ID

    override val fadePivotViewId: Int?
        get() = pivotViewId

    override val fadeBackground: Drawable
        get() = ColorDrawable(Color.BLACK)

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        this.setFadingView(null)

        // Each view held in pointerViews is removed from this layout before the map is emptied.
        pointerViews.forEach { entry -> removeView(entry.value) }
        pointerViews.clear()
        pointerViewMatrix = null
    }

    @SuppressLint("UseSparseArrays")
    private var viewCache: HashMap<Int, View?>? = null

    open fun findCachedViewById(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        // A miss, or a stored null, falls through to findViewById and stores its result; a hit
        // keeps returning the stored view until clearViewCache runs, even if that view has since
        // left the hierarchy.
        return cache[id] ?: findViewById<View>(id).also { cache[id] = it }
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }
}
