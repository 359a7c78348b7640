package com.privator.core_av.capturer.audio

import com.privator.android_common.FieldProperty
import com.privator.core_av.capturer.audio.AudioController.State.DISPOSED
import com.privator.core_av.capturer.audio.AudioController.State.INITIALIZED
import com.privator.core_av.capturer.audio.AudioController.State.STARTED
import com.privator.core_av.capturer.audio.AudioController.State.STOPPED
import com.privator.core_av.capturer.audio.dispatcher.AudioDispatcher

/**
 * AudioController
 *
 */
interface AudioController {

    /**
     * State
     * Represents the [AudioController] lifecycle state
     */
    enum class State {
        DISPOSED,
        INITIALIZED,
        STARTED,
        STOPPED
    }

    var audioEnabled: Boolean

    /**
     * Gets current [AudioController]'s lifecycle [State]
     */
    val state: State
        get() = mState

    /**
     * On init
     *
     */
    fun onInit()

    /**
     * On start
     *
     */
    fun onStart()

    /**
     * On stop
     *
     */
    fun onStop()

    /**
     * On dispose
     *
     */
    fun onDispose()

    /**
     * Audio dispatcher
     *
     */
    val audioDispatcher: AudioDispatcher?
}

/**
 * Every controller reads DISPOSED until init() runs, so DISPOSED also serves as the
 * not-yet-initialized state.
 */
private var AudioController.mState: AudioController.State by FieldProperty { DISPOSED }

/**
 * Initialize the [AudioController]. Can be called only if the state is [AudioController.State.DISPOSED],
 * otherwise [init] will have no effect.
 */
fun AudioController.init() {
    if (state != DISPOSED) return
    mState = INITIALIZED
    onInit()
}

/**
 * Start the [AudioController]. If already started or disposed, will have no effect
 */
fun AudioController.start() {
    // Runs only from INITIALIZED or STOPPED. A second start() never repeats onStart(), and a
    // disposed controller needs init() first.
    if (state != DISPOSED && state != STARTED) {
        mState = STARTED
        onStart()
    }
}

/**
 * Stop the [AudioController]. Has effect only if started.
 * Call [start] to restart from this point
 */
fun AudioController.stop() {
    if (state != STARTED) return
    mState = STOPPED
    onStop()
}

/**
 * Dispose the [AudioController]. If already disposed, will have no effect
 */
fun AudioController.dispose() {
    // Allowed from any other state, including STARTED. onStop() is not called on the way, so
    // onDispose() may run without a preceding onStop().
    if (state == DISPOSED) return
    mState = DISPOSED
    onDispose()
}
