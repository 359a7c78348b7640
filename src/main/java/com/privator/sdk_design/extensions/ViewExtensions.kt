package com.privator.sdk_design.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import com.privator.sdk_design.R

private const val PULSE_DURATION = 500L

/**
 * Highlights the view by fading it in and out until [cancelPulse].
 */
fun View.pulse() {
    startAnimation(AlphaAnimation(1f, 0.4f).apply {
        duration = PULSE_DURATION
        repeatMode = Animation.REVERSE
        repeatCount = Animation.INFINITE
    })
}

fun View.cancelPulse() = clearAnimation()

/**
 * Sends the view a touch at ([x], [y]) that is cancelled before it is released, so that it takes the touch
 * without counting it as a click.
 */
fun View.createTouch(x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    dispatch(time, MotionEvent.ACTION_DOWN, x, y)
    dispatch(time, MotionEvent.ACTION_CANCEL, x, y)
}

/**
 * Marks the view as one that takes double taps through its touch listener: [performNestedDoubleClick]
 * reaches it, and a floating view then waits to tell a single tap from a double one.
 */
fun View.setHasDoubleTapListener(enabled: Boolean) = setTag(R.id.privator_tag_double_tap, enabled)

internal fun View.hasDoubleTapListener() = getTag(R.id.privator_tag_double_tap) == true

/**
 * Clicks this view or the first view inside it that handles clicks: a view that takes double taps gets a
 * tap through its touch listener, any other its click listener.
 */
fun View.performNestedClick() {
    val target = findNested { it.hasDoubleTapListener() || it.hasOnClickListeners() } ?: return
    if (target.hasDoubleTapListener()) target.tap(SystemClock.uptimeMillis()) else target.performClick()
}

/**
 * Double taps this view, or the first view inside it that takes double taps.
 */
fun View.performNestedDoubleClick() {
    val target = findNested { it.hasDoubleTapListener() } ?: return
    val time = SystemClock.uptimeMillis()
    target.tap(time)
    target.tap(time + 100)
}

private fun View.findNested(predicate: (View) -> Boolean): View? {
    if (predicate(this)) return this
    if (this !is ViewGroup) return null
    for (i in 0 until childCount) getChildAt(i).findNested(predicate)?.let { return it }
    return null
}

private fun View.tap(time: Long) {
    dispatch(time, MotionEvent.ACTION_DOWN, width / 2f, height / 2f)
    dispatch(time + 10, MotionEvent.ACTION_UP, width / 2f, height / 2f, time)
}

private fun View.dispatch(time: Long, action: Int, x: Float, y: Float, downTime: Long = time) {
    val event = MotionEvent.obtain(downTime, time, action, x, y, 0)
    dispatchTouchEvent(event)
    event.recycle()
}

/**
 * Shrinks the view to a [size] wide square and moves it to [xAnchor], [yPadding] above [yAnchor], in
 * [timeout] ms; [onEnd] runs when it is there.
 *
 * @return the running animation, null while the view has no size
 */
fun View.resizeAndMove(size: Float, yAnchor: Int, xAnchor: Float, yPadding: Float, timeout: Long, onEnd: () -> Unit): AnimatorSet? {
    if (width == 0 || height == 0) return null
    pivotX = 0f
    pivotY = 0f
    return AnimatorSet().apply {
        playTogether(
            ObjectAnimator.ofFloat(this@resizeAndMove, View.SCALE_X, size / width),
            ObjectAnimator.ofFloat(this@resizeAndMove, View.SCALE_Y, size / height),
            ObjectAnimator.ofFloat(this@resizeAndMove, View.TRANSLATION_X, xAnchor - left),
            ObjectAnimator.ofFloat(this@resizeAndMove, View.TRANSLATION_Y, yAnchor - yPadding - top)
        )
        duration = timeout
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) = onEnd()
        })
        start()
    }
}
