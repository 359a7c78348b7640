package com.privator.core_av.capturer.video

/**
 * Video controller observer
 *
 */
interface VideoControllerObserver {

    /**
     * On state changed
     *
     * @param state
     */
    fun onStateChanged(state: VideoController.State)
}
