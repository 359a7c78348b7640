package com.privator.communication_center.call

import com.privator.core_av.room.RoomToken

/**
 * CallEventObserver to listen call events
 */
interface OnCallEventObserver {

    /**
     * Triggered on call status changed
     * @param call [Call]
     * @param status [Call.Status]
     */
    fun onCallStatusChanged(call: Call, status: Call.Status)

    /**
     * Triggered on call started
     * @param call [Call]
     * @param roomToken [RoomToken]
     */
    fun onCallStarted(call: Call, roomToken: RoomToken)

    /**
     * Triggered on call upgraded
     */
    fun onCallUpgraded()

    /**
     * Triggered on call ended
     * @param call [Call]
     * @param callEndReason [Call.EndReason]
     */
    fun onCallEnded(call: Call, callEndReason: Call.EndReason)

    /**
     * Triggered on call error
     * @param call [Call]
     * @param reason [CallException]
     */
    fun onCallError(call: Call, reason: CallException)

}
