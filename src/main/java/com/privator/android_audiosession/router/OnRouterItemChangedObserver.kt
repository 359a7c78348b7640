package com.privator.android_audiosession.router

/**
 * Observes changes of audio routing
 */
interface OnRouterItemChangedObserver<T> {

    /**
     * Called when the new audio device is connected
     */
    fun onItemConnected(item: T)

    /**
     * Called when the audio device is connecting
     */
    fun onItemConnecting(item: T)

    /**
     * Called when the audio device is connected but something is changed
     */
    fun onItemUpdated(item: T)

    /**
     * Called when the audio device connection failed
     */
    fun onItemConnectionFailed(item: T, error: Throwable)
}
