package com.privator.sdk_design.utils.systemviews.implementation

import android.graphics.Rect
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.privator.sdk_design.utils.systemviews.SystemViewLayoutObserver

/**
 * Follows the system bar insets of one activity's window and tells its observers of each one that changes,
 * until the activity is destroyed.
 */
class SystemViewControlsAwareInstance internal constructor(
    private val activity: FragmentActivity,
    private val onRelease: () -> Unit
) {
    /** Each observer, and whether it goes after the first change it hears of. */
    private val observers = LinkedHashMap<SystemViewLayoutObserver, Boolean>()
    private var insets: Rect? = null

    init {
        val decorView = activity.window.decorView
        ViewCompat.setOnApplyWindowInsetsListener(decorView) { view, windowInsets ->
            update(Rect(windowInsets.systemWindowInsetLeft, windowInsets.systemWindowInsetTop,
                windowInsets.systemWindowInsetRight, windowInsets.systemWindowInsetBottom))
            ViewCompat.onApplyWindowInsets(view, windowInsets)
        }
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) release()
        })
        ViewCompat.requestApplyInsets(decorView)
    }

    /**
     * Adds [observer]; it hears the insets at once when they are known.
     */
    fun addObserver(observer: SystemViewLayoutObserver, removeOnInsetChanged: Boolean) {
        observers[observer] = removeOnInsetChanged
        insets?.let { notify(listOf(observer), it, null) }
    }

    fun removeObserver(observer: SystemViewLayoutObserver) {
        observers.remove(observer)
    }

    /**
     * Tells every observer the current insets again.
     */
    fun getOffsets() {
        insets?.let { notify(observers.keys.toList(), it, null) }
    }

    private fun update(newInsets: Rect) {
        val old = insets
        insets = newInsets
        if (old == newInsets) return
        val notified = observers.keys.toList()
        notify(notified, newInsets, old)
        notified.forEach { if (observers[it] == true) observers.remove(it) }
    }

    /** Tells [targets] each inset that differs from [old] (all of them without [old]). */
    private fun notify(targets: List<SystemViewLayoutObserver>, insets: Rect, old: Rect?) {
        targets.forEach {
            if (old?.top != insets.top) it.onTopInsetChanged(insets.top)
            if (old?.left != insets.left) it.onLeftInsetChanged(insets.left)
            if (old?.right != insets.right) it.onRightInsetChanged(insets.right)
            if (old?.bottom != insets.bottom) it.onBottomInsetChanged(insets.bottom)
        }
    }

    private fun release() {
        ViewCompat.setOnApplyWindowInsetsListener(activity.window.decorView, null)
        observers.clear()
        onRelease()
    }
}
