package com.privator.communication_center.call_client

import com.privator.communication_center.call.IncomingCall

/**
 * OnNotificationObserver wait for incoming calls using notifications.
 */
interface OnNotificationObserver {
    /**
     * Either callback may receive null: no IncomingCall, or no error text.
     */
    fun onSuccess(call: IncomingCall?)
    fun onError(error: String?)
}
