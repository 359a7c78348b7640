package com.privator.communication_center.call.dial

import com.privator.communication_center.call.participant.BaseCallParticipants
import com.privator.communication_center.networking.models.CallOptionResponse

/**@suppress**/
interface IncomingCallListener {
    /**
     * An incoming call is received
     * @param callId that identify the incoming call
     * @param callOptions the incoming call options
     * @param participants the participants details of incoming call
     */
    fun onIncomingCall(
        callId: String,
        callOptions: CallOptionResponse,
        participants: BaseCallParticipants
    )
}
