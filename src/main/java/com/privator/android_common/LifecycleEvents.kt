package com.privator.android_common

/**
 * The lifecycle callbacks that [LifecyleBinder] forwards from a lifecycle owner.
 */
interface LifecycleEvents {
    fun create()
    fun start()
    fun resume()
    fun pause()
    fun stop()
    fun destroy()
}
