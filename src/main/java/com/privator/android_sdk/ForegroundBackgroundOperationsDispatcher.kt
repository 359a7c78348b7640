package com.privator.android_sdk

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.privator.android_sdk.client.PrivatorSDKClient

/**
 * ForegroundBackgroundOperations dispatcher
 */
internal class ForegroundBackgroundOperationsDispatcher : LifecycleObserver {

    /**
     * Notify the dispatcher when the app is in background
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        // The flag is cleared before pause(), so anything reading isForeground during the pause
        // already sees false.
        isForeground = false
        PrivatorSDKClient.getInstance().pause()
    }

    /**
     * Notify the dispatcher when the app is in foreground
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        // Set before resume(), so reads during resume already see true.
        isForeground = true
        PrivatorSDKClient.getInstance().resume()
    }

    companion object {
        /** Whether the app is currently in foreground */
        @JvmStatic
        var isForeground = false
    }
}
