/*
 * Provides a plain view that slides out of the way at the top and slides back. show moves it to
 * its resting place, and showAndStartTimer also starts hidingTimer if one is set. When the timer
 * finishes, the view is moved up by half its height but stays 16dp short of that, and hidden
 * records the state.
 */
package com.privator.android_sdk.call.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View
import com.privator.sdk_design.extensions.dp2px
import com.privator.sdk_design.widgets.HideableWidget

internal class HideableTopAnchor @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), HideableWidget {

    override var hidingTimer: CountDownTimer? = null

    var hidden = false
    /**
     * Each slide takes 300 ms.
     */
    private var animationDuration = 300L

    fun show() {
        hidden = false
        animate().translationY(0F).setDuration(animationDuration).start()
    }

    fun showAndStartTimer() {
        show()
        // Nothing is started if hidingTimer is still null.
        hidingTimer?.start()
    }

    override fun onHidingTimerFinished() {
        hidden = true
        // Example: a height of 200 px with 16dp = 32 px gives a translationY of -100 + 32 = -68.
        // Odd heights round down in the division.
        animate().translationY(-(height / 2).toFloat() + context.dp2px(16f))
            .setDuration(animationDuration).start()
    }

    @SuppressLint("UseSparseArrays")
    private var viewCache: HashMap<Int, View?>? = null

    open fun findCachedViewById(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        // Since this is a plain View with no children, findViewById can match only this view's own
        // id.
        return cache[id] ?: findViewById<View>(id).also { cache[id] = it }
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }


}
