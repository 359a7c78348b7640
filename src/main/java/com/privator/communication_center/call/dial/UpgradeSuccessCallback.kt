/*
 * Wraps a RoomResponse as a no-argument function that, when invoked, passes its roomAlias to the
 * given UpgradeVideoAck's onSuccess callback.
 */
package com.privator.communication_center.call.dial

import com.privator.communication_center.networking.models.RoomResponse

/**
 * @suppress
 */
internal class UpgradeSuccessCallback(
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
