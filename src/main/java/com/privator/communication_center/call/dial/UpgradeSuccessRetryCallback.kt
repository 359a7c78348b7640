/*
 * Bundles a RoomResponse with an UpgradeVideoAck as a no-argument function, so UpgradeVideoAck can
 * hand it to runOnMainThread and forward the room alias to onSuccess.
 */
package com.privator.communication_center.call.dial

import com.privator.communication_center.networking.models.RoomResponse

/**
 * @suppress
 */
internal class UpgradeSuccessRetryCallback(
    private val roomResponse: RoomResponse,
    private val upgradeVideoAck: UpgradeVideoAck
) : () -> Unit {

    override fun invoke() {
        notifyRoomAlias()
    }

    fun notifyRoomAlias() {
        upgradeVideoAck.onSuccess.invoke(roomResponse.roomAlias)
    }
}
