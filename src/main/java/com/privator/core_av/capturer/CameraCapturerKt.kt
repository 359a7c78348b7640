@file:JvmName("CameraCapturerKt")

package com.privator.core_av.capturer

import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.camera.CameraFrameProvider

/**
 * Checks if the [VideoController] is related to a camera video stream
 *
 * @return If true the camera code is executed
 */
inline fun VideoController<*, *>?.isCamera(block: (VideoController<CameraFrameProvider, FrameDispatcher>) -> Any?): Boolean {
    // A null receiver, or a provider that is not a CameraFrameProvider, returns false and skips
    // the block.
    if (!isCamera()) return false
    // Only the provider's type backs this cast; the dispatcher's generic type is erased and
    // unchecked.
    block(this as VideoController<CameraFrameProvider, FrameDispatcher>)
    return true
}

/**
 * Checks if the [VideoController] is related to a camera video stream
 *
 * @return True if the video controller has a camera frame provider
 */
fun VideoController<*, *>?.isCamera(): Boolean = this?.frameProvider is CameraFrameProvider
