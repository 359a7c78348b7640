package com.privator.android_sdk.call

import androidx.appcompat.app.AppCompatActivity
import com.privator.android_sdk.intent.call.Call
import java.lang.ref.WeakReference

/**
 * Interface defining call UI observer
 */
interface CallUIObserver {
    /**
     * Invoked when a call activity is started
     */
    fun onActivityStarted(call: Call, activity: WeakReference<AppCompatActivity>)

    /**
     * Invoked when a call activity is destroyed
     */
    fun onActivityDestroyed(call: Call, activity: WeakReference<AppCompatActivity>)

    /**
     * Invoked when something goes wrong in the call activity
     */
    fun onActivityError(call: Call, activity: WeakReference<AppCompatActivity>, error: CallException)
}
