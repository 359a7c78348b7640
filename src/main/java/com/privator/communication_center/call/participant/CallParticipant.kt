package com.privator.communication_center.call.participant

import com.privator.communication_center.call_client.User

/**
 * [CallParticipant]
 */
interface CallParticipant {

    /**
     * User
     */
    val user: User

    /**
     * Status
     */
    val status: CallParticipantStatus

    /**
     * Has upgraded
     */
    val hasUpgraded: Boolean

    /**
     * Tells if the participant is actually in call or not
     */
    fun isInCall(): Boolean = status == CallParticipantStatus.IN_CALL
}
