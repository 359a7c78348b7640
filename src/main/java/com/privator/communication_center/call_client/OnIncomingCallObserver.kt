package com.privator.communication_center.call_client

import com.privator.communication_center.call.IncomingCall

/**
 * OnIncomingCallObserver wait for incoming calls.
 */
interface OnIncomingCallObserver {
    /**
     * [CallClient] notifies the user about an incoming call trough this method.
     */
    fun onIncomingCall(call: IncomingCall)
}
