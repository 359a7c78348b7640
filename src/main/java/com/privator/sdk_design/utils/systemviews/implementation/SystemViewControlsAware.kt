package com.privator.sdk_design.utils.systemviews.implementation

import androidx.fragment.app.FragmentActivity

/**
 * Makes an activity's system bar insets observable; [onRelease] runs when the activity is destroyed.
 */
class SystemViewControlsAware(private val onRelease: () -> Unit) {

    fun bind(activity: FragmentActivity) = SystemViewControlsAwareInstance(activity, onRelease)
}
