package com.privator.sdk_design.widgets

import android.os.CountDownTimer
import android.view.View

/**
 * A view that fades in and out, and that may hide itself again a while after it was shown: its
 * [hidingTimer] starts each time it has been shown.
 */
interface HideableWidget {

    var hidingTimer: CountDownTimer?

    fun onHidingTimerFinished()

    fun cancelTimer() {
        hidingTimer?.cancel()
    }

    /**
     * Fades the view to [visible]; [animationEndCallback] gets the state reached.
     */
    fun toggleVisibility(visible: Boolean, animationEndCallback: ((Boolean) -> Unit)? = null) {
        val view = this as View
        cancelTimer()
        view.animate().cancel()
        view.animate().alpha(if (visible) 1f else 0f).setDuration(TOGGLE_DURATION).withEndAction {
            if (visible) hidingTimer?.start()
            animationEndCallback?.invoke(visible)
        }.start()
    }

    companion object {
        const val TOGGLE_DURATION = 250L
        const val HIDE_DELAY = 3000L

        /** A timer that tells [widget] to hide, [delay] ms after it starts. */
        fun hidingTimerOf(widget: HideableWidget, delay: Long = HIDE_DELAY): CountDownTimer = object : CountDownTimer(delay, delay) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() = widget.onHidingTimerFinished()
        }
    }
}
