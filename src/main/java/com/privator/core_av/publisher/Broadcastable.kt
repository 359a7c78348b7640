package com.privator.core_av.publisher

/**
 * Broadcastable interface
 */
interface Broadcastable {

    /**
     * Returns current broadcast id
     *
     * @return broadcast id
     */
    val broadcastId: String?

    /**
     * Returns true if is broadcasting
     *
     * @return is broadcasting
     */
    val isBroadcasting: Boolean

    /**
     * Asks the server to start the broadcast for this publisher
     *
     * @param listener callback to listen the start success or error
     */
    fun startBroadcast(listener: BroadcastingListener)

    /**
     * Asks the server to stop the broadcast for this publisher
     *
     * @param listener callback to listen the stop success or error
     */
    fun stopBroadcast(listener: BroadcastingListener)

}
