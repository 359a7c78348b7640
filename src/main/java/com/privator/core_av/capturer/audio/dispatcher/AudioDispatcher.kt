package com.privator.core_av.capturer.audio.dispatcher

/**
 * [AudioDispatcher]
 *
 */
interface AudioDispatcher {

    /**
     * State
     * Represents the [AudioDispatcher] lifecycle state
     */
    enum class State {
        /**
         * Unlike AudioController.State, not-yet-initialized and disposed are separate values here,
         * so the two report differently.
         */
        UNINITIALIZED,
        INITIALIZED,
        STARTED,
        STOPPED,
        DISPOSED
    }

    /**
     * Initialize the [AudioDispatcher].
     */
    fun init()

    /**
     * Start the [AudioDispatcher].
     */
    fun start()

    /**
     * Stop the [AudioDispatcher].
     */
    fun stop()

    /**
     * Dispose the [AudioDispatcher].
     */
    fun dispose()

    /**
     * Gets current [AudioDispatcher] lifecycle [State]
     */
    val state: State

}
