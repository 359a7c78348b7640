/*
 * Wraps a ResponseError as a no-argument function that passes text to the ack's onError. It uses
 * the message first, then the reason, and otherwise a fixed default text.
 */
package com.privator.communication_center.call.dial

import com.privator.communication_center.networking.models.ResponseError

/**
 * @suppress
 */
internal class UpgradeErrorCallback(
    private val error: ResponseError,
    private val upgradeVideoAck: UpgradeVideoAck
) : () -> Unit {

    override fun invoke() {
        notifyUpgradeFailed()
    }

    fun notifyUpgradeFailed() {
        upgradeVideoAck.onError.invoke(error.message ?: error.reason ?: "Failed to upgrade to audio&video")
    }
}
