package com.privator.core_av.publisher

/**
 * Broadcasting callback
 */
interface BroadcastingListener {

    /**
     * Called if the operation has an error
     *
     * @param broadcastId the broadcastId
     * @param isBroadcasting is the stream broadcasting
     * @param reason the error
     */
    fun onError(broadcastId: String?, isBroadcasting: Boolean, reason: BroadcastingException)

    /**
     * Called if the operation success
     *
     * @param broadcastId the broadcastId or null if the operation stop broadcasting has success
     * @param isBroadcasting is the stream broadcasting
     */
    fun onSuccess(broadcastId: String?, isBroadcasting: Boolean)
}
