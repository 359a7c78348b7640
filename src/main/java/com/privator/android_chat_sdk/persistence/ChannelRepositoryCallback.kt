package com.privator.android_chat_sdk.persistence

/**
 * Channel repository callback interface to interact during init phase with the channel repository
 *
 */
internal interface ChannelRepositoryCallback {
    /**
     * Each callback is invoked by the repository during its init phase.
     */
    fun onChannelRepositoryReady()
    fun onChannelRepositoryReadyOffline()
    fun onChannelRepositorySynced(localID: String)
}
