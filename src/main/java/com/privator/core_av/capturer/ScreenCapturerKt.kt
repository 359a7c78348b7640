/*
 * Checks whether a nullable video controller captures the screen, optionally running a block on it
 * with screen types.
 */
package com.privator.core_av.capturer

import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.screen.ScreenFrameProvider

/**
 * Returns the check's result; the block runs only when it is true, and the block's value is
 * dropped.
 */
fun VideoController<*, *>?.isScreen(block: VideoController<ScreenFrameProvider, FrameDispatcher>.() -> Any?) = isScreen().also { res ->
    if (res) {
        @Suppress("UNCHECKED_CAST")
        (this as VideoController<ScreenFrameProvider, FrameDispatcher>).block()
    }
}

fun VideoController<*, *>?.isScreen() = this?.frameProvider is ScreenFrameProvider
