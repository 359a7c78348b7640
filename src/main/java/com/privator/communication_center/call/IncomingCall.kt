package com.privator.communication_center.call

/**
 * [IncomingCall]
 */
interface IncomingCall : Call {
    /**
     * Decline the call
     */
    fun decline(reason: Call.DeclineReason)

    /**
     * Accept the call
     */
    fun answer()
}
