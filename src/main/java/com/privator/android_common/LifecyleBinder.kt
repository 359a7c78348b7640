package com.privator.android_common

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Binds [LifecycleEvents] to the lifecycle of an activity (or any [LifecycleOwner]). Events already past
 * are replayed on binding; the binding ends after destroy.
 */
object LifecyleBinder {

    fun bind(owner: LifecycleOwner, events: LifecycleEvents) {
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) = events.create()
            override fun onStart(owner: LifecycleOwner) = events.start()
            override fun onResume(owner: LifecycleOwner) = events.resume()
            override fun onPause(owner: LifecycleOwner) = events.pause()
            override fun onStop(owner: LifecycleOwner) = events.stop()
            override fun onDestroy(owner: LifecycleOwner) {
                owner.lifecycle.removeObserver(this)
                events.destroy()
            }
        })
    }
}
