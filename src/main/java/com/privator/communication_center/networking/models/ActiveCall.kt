/*
 * Holds one call's id, its optional call options and its participants.
 */
package com.privator.communication_center.networking.models

import com.privator.communication_center.call.participant.BaseCallParticipants

data class ActiveCall(val callId: String, val callOptions: CallOptionResponse?, val participants: BaseCallParticipants)
