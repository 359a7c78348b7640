@file:JvmName("ApplicationCapturerKt")

package com.privator.core_av.capturer

import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.application.ApplicationFrameProvider

/**
 * Checks if the [VideoController] is related to an application stream
 *
 * @return If true the application code is executed
 */
inline fun VideoController<*, *>?.isApplication(block: (VideoController<ApplicationFrameProvider, FrameDispatcher>) -> Any?): Boolean {
    // A null receiver, or a provider that is not an ApplicationFrameProvider, returns false
    // without running the block.
    if (!isApplication()) return false
    // Generic arguments are erased, so only the provider's type backs this cast; the dispatcher
    // type is not verified.
    block(this as VideoController<ApplicationFrameProvider, FrameDispatcher>)
    return true
}

/**
 * Checks if the [VideoController] is related to an application stream
 *
 * @return True if the video controller has an application frame provider
 */
fun VideoController<*, *>?.isApplication(): Boolean = this?.frameProvider is ApplicationFrameProvider
