package com.privator.communication_center.call_client

/**
 * OnCallClientObserver to observe change about [CallClient] life cycle.
 */
interface OnCallClientObserver {

    /**
     * Called when [CallClient] is initialized successfully.
     */
    fun onCallClientInitialized(sessionUser: User)

    /**
     * Called when [CallClient] fails.
     */
    fun onCallClientFailed(reason: CallClientException)

    /**
     * Called when [CallClient] is paused.
     */
    fun onCallClientStopped()

    /**
     * Called when [CallClient] is resumed.
     */
    fun onCallClientResumed()

    /**
     * Called when [CallClient] is destroyed.
     */
    fun onCallClientDestroyed()

    /**
     * Called when [CallClient] is reconnecting.
     */
    fun onCallClientReconnecting()
}
