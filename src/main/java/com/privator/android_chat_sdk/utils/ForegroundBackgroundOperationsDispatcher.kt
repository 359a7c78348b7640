package com.privator.android_chat_sdk.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

/**
 * Class that takes care of dispatching operations when foreground/background in the lifecycle of the app
 *
 */
class ForegroundBackgroundOperationsDispatcher :
    LifecycleObserver {

    companion object {
        /**
         * State lives in the companion, so all instances share it and readers need no instance. It
         * is false until an ON_START is observed.
         */
        private var foreground: Boolean = false
        fun isForeground(): Boolean = foreground
        fun setForeground(foreground: Boolean) {
            this.foreground = foreground
        }
    }

    /**
     * detect when app is in background
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        // Also set on ON_STOP, so setForeground values are overwritten by the next lifecycle
        // event.
        foreground = false
    }


    /**
     * detect when app is in foreground
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        foreground = true
    }
}
