package com.privator.android_sdk.client

/**
 * Observe the Privator SDK state changes
 */
interface PrivatorSDKClientObserver {
    /**
     * The client is ready to be used
     */
    fun onClientReady()

    /**
     * Triggered when some error has occurred
     *
     * @param throwable the error
     */
    fun onClientError(throwable: Throwable)

    /**
     * Fired when the client status has changed
     *
     * @param state the current state see [PrivatorSDKClientState]
     */
    fun onClientStatusChange(state: PrivatorSDKClientState)

    /**
     * Fired when the client has stopped listening for events.
     *
     */
    fun onClientStopped()
}
