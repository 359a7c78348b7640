package com.privator.communication_center.call.participant

import com.privator.communication_center.call.CallType

/**
 * OnCallParticipantObserver to observe a call participant status
 */
interface OnCallParticipantObserver {

    /**
     * Called on call participant status changed
     *
     * @param participant the user changed
     */
    fun onCallParticipantStatusChanged(participant: CallParticipant)

    /**
     * Called on call type upgraded
     *
     * @param participant the user changed
     * @param callType    the new call type
     */
    fun onCallParticipantUpgradedCallType(participant: CallParticipant, callType: CallType)
}
