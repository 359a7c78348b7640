package com.privator.communication_center.call.participant

import com.privator.communication_center.call_client.CallClientUser
import com.google.gson.annotations.SerializedName

/**
 * BaseCallParticipant
 */
data class BaseCallParticipant(
        override var user: CallClientUser,
        @SerializedName("status")
        private var mStatus: CallParticipantStatus?
) : CallParticipant {

    /**
     * Tells if the participant has upgraded or not
     */
    override var hasUpgraded: Boolean = false

    /**
     * A null stored status, such as one absent from JSON, reads as INVITED.
     */
    override val status: CallParticipantStatus
        get() = mStatus ?: CallParticipantStatus.INVITED

    /**
     * Change the participant status
     * @param status
     */
    fun changeStatus(status: CallParticipantStatus) {
        mStatus = status
    }

    /**
     * Upgrade the participant
     * @param upgraded
     */
    fun upgrade(upgraded: Boolean = true): BaseCallParticipant {
        // Returns this for chaining; passing false clears the flag.
        this.hasUpgraded = upgraded
        return this
    }
}
