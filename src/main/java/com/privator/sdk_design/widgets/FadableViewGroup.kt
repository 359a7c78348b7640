package com.privator.sdk_design.widgets

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import com.privator.sdk_design.R

/**
 * A view group whose content fades out and in: its fading view is either the group itself, whose alpha
 * shows the content, or a cover over the content (below the pivot view, which stays in sight), whose alpha
 * hides it. Without a fading view, the first fade adds a cover painted with [fadeBackground].
 */
interface FadableViewGroup<T : ViewGroup> {

    /** The view that stays above the cover, if any. */
    val fadePivotViewId: Int?

    /** What the cover shows while the content is faded out. */
    val fadeBackground: Drawable?

    /** Shows the content; [onCompletion] runs when it is shown. */
    fun fadeIn(onCompletion: (() -> Unit)? = null, duration: Long = FADE_DURATION) = fade(true, onCompletion, duration)

    /** Hides the content; [onCompletion] runs when it is hidden. */
    fun fadeOut(onCompletion: (() -> Unit)? = null, duration: Long = FADE_DURATION) = fade(false, onCompletion, duration)

    companion object {
        const val FADE_DURATION = 300L
    }
}

var FadableViewGroup<*>.fadingView: View?
    @JvmName("fadingViewOf") get() = (this as ViewGroup).getTag(R.id.privator_tag_fading_view) as? View
    @JvmName("fadingViewOf") set(value) = (this as ViewGroup).setTag(R.id.privator_tag_fading_view, value)

fun FadableViewGroup<*>.getFadingView(): View? = fadingView

fun FadableViewGroup<*>.setFadingView(view: View?) {
    fadingView = view
}

internal fun FadableViewGroup<*>.fade(show: Boolean, onCompletion: (() -> Unit)?, duration: Long) {
    val group = this as ViewGroup
    val target = fadingView ?: addCover(group)
    val alpha = if ((target === group) == show) 1f else 0f
    target.animate().cancel()
    if (duration <= 0) {
        target.alpha = alpha
        onCompletion?.invoke()
        return
    }
    target.animate().alpha(alpha).setDuration(duration).withEndAction { onCompletion?.invoke() }.start()
}

private fun FadableViewGroup<*>.addCover(group: ViewGroup): View {
    val cover = View(group.context).apply {
        background = fadeBackground
        alpha = 0f
    }
    val pivot = fadePivotViewId?.takeIf { it != View.NO_ID }?.let { group.findViewById<View>(it) }?.takeIf { it.parent === group }
    val index = if (pivot != null) group.indexOfChild(pivot) else group.childCount
    group.addView(cover, index, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    fadingView = cover
    return cover
}
