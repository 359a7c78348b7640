package com.privator.communication_center.networking.models

import com.privator.communication_center.call.participant.BaseCallParticipant
import com.privator.communication_center.call.participant.BaseCallParticipants
import com.privator.communication_center.call.participant.CallParticipantStatus
import com.privator.communication_center.call_client.CallClientUser

class DialCallResponse(
    var roomAlias: String?,
    var callHost: CallHost?,
    var initiator: String? = null
) {
    var options: CallOptionResponse? = null
    var users: List<BaseCallParticipant>? = null

    /**
     * Rebuilt from users and initiator on every read, so later changes to either show up at once;
     * null until both are set.
     */
    val participants: BaseCallParticipants?
        get() = with(users, initiator)

    /**
     * Builds a [BaseCallParticipants] from a list of [BaseCallParticipant]s and an initiator, holding the caller and the other
     * participants of a call.
     *
     * @param users [List] of [BaseCallParticipant]s.
     * @param initiator The call initiator.
     * @return [BaseCallParticipants] if both the users list and initiator are not null
     */
    internal fun with(users: List<BaseCallParticipant>?, initiator: String?): BaseCallParticipants? {
        var initiatorParticipant: BaseCallParticipant? = null
        // If either input is null, no participants are built and null is returned.
        if (users != null && initiator != null) {
            val list: MutableList<BaseCallParticipant> = ArrayList()

            // Do this to cast the participants to BaseCallParticipant type.
            for (participant in users) {
                // The initiator is matched by alias; if several users match, the last one wins.
                // Every other user is copied into a new participant.
                if (participant.user.userAlias == initiator)
                    initiatorParticipant = participant
                else
                    list.add(BaseCallParticipant(participant.user, participant.status))
            }
            // With no matching user, the initiator becomes a new INVITED participant, so an empty
            // users list still gives a result.
            return BaseCallParticipants(
                initiatorParticipant ?: BaseCallParticipant(
                    CallClientUser(initiator),
                    CallParticipantStatus.INVITED
                ), list
            )
        }
        return null
    }
}
