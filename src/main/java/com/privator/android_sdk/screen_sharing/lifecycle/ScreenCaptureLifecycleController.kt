package com.privator.android_sdk.screen_sharing.lifecycle

import android.app.Activity
import android.view.View
import com.privator.android_sdk.ForegroundBackgroundOperationsDispatcher
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.PrivatorCallSingleInstanceActivity
import com.privator.android_sdk.utils.ActivityTracker.ActivityLifecycleListener
import com.privator.android_sdk.utils.ActivityTracker
import com.privator.android_sdk.utils.isVisible
import com.privator.core_av.capturer.ScreenCapturer

/**
 * Controls the screen capture lifecycle based on the application visibility and
 * the PiP status of the call activity.
 *
 * Screen capturing is paused when the application is not in foreground, when no activity is visible
 * to the user, or when the only activities are [PrivatorCallActivity] or
 * [PrivatorCallSingleInstanceActivity] while PiP mode is active.
 *
 * It pauses and resumes the provided [ScreenCapturer] accordingly.
 *
 * @param capturer the [ScreenCapturer] managed by this controller.
 * @property capturer the screen capturer paused or resumed by updates applied to this controller.
 * @see com.privator.core_av.capturer.ScreenCapturer
 * @see PrivatorCallActivity
 * @see PrivatorCallSingleInstanceActivity
 */
internal class ScreenCaptureLifecycleController(private val capturer: ScreenCapturer) {

    /**
     * Pause, resume and stop all trigger the same re-evaluation; other lifecycle events leave the
     * capturer unchanged.
     */
    private val lifecycleCallbacks = object : ActivityLifecycleListener {
        override fun onActivityPaused(activity: Activity) = updateCaptureState()
        override fun onActivityResumed(activity: Activity) = updateCaptureState()
        override fun onActivityStopped(activity: Activity) = updateCaptureState()
    }

    /**
     * Registers this controller for lifecycle callbacks.
     *
     * @return `true` if the listener was added successfully.
     */
    fun registerLifecycleCallbacks() =
        ActivityTracker.getInstance().addListener(lifecycleCallbacks)

    /**
     * Unregisters this controller from lifecycle callbacks.
     *
     * @return `true` if the listener was removed successfully.
     */
    fun unregisterLifecycleCallbacks() =
        ActivityTracker.getInstance().removeListener(lifecycleCallbacks)

    /**
     * Updates the screen capture state after the current activity tree has changed.
     */
    private fun updateCaptureState() {
        // With no tracked current activity nothing is applied, so the capturer keeps its last
        // state.
        val currentActivity = ActivityTracker.getInstance().getCurrentActivity() ?: return
        // Posted to the content view's queue so visibility is read after the current lifecycle
        // callback returns; without a content view no update happens.
        currentActivity.findViewById<View?>(android.R.id.content)?.post {
            // A backgrounded app always pauses capture, whatever activities are visible.
            if (!ForegroundBackgroundOperationsDispatcher.isForeground) return@post applyCaptureState(false)

            val isCallActivityInPipMode =
                PrivatorCallActivity.getInstance()?.isPipActive == true

            // A cleared reference gives the string "null", so it is kept here and later counts as
            // not visible.
            val activitiesExceptCallActivity = ActivityTracker.getInstance().getActivities().filter {
                // Call activities are left out while the call is in pip mode.
                if ((it.get()?.componentName.toString().contains(PrivatorCallActivity::class.java.name) or
                            it.get()?.componentName.toString()
                                .contains(PrivatorCallSingleInstanceActivity::class.java.name)) &&
                    isCallActivityInPipMode
                ) return@filter false

                return@filter true
            }

            // An empty list, such as only call activities while in PiP, pauses capture; otherwise
            // one visible activity is enough to resume it.
            if (activitiesExceptCallActivity.isNotEmpty()) {
                activitiesExceptCallActivity.any { activity ->
                    activity.get()?.isVisible() ?: false
                }.let {
                    applyCaptureState(it)
                }
            } else applyCaptureState(enabled = false)
        }
    }

    /**
     * Resumes or pauses the managed [capturer].
     *
     * @param enabled `true` to resume screen capturing, `false` to pause it.
     */
    private fun applyCaptureState(enabled: Boolean) {
        if (enabled) capturer.resume() else capturer.pause()
    }
}
