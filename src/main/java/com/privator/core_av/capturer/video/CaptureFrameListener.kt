package com.privator.core_av.capturer.video

/**
 * CaptureFrameListener
 *
 */
interface CaptureFrameListener {

    /**
     * On success
     *
     * @param image
     */
    fun onSuccess(image: VideoFrame)

    /**
     * On error
     *
     * @param reason
     */
    fun onError(reason: String)
}
