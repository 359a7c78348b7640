package com.privator.core_av.capturer

/**
 * Lifecycle state of a [Capturer]: DESTROYED until started and after destroy, RUNNING once started, PAUSED while
 * paused.
 */
enum class CapturerState {
    DESTROYED,
    RUNNING,
    PAUSED
}
