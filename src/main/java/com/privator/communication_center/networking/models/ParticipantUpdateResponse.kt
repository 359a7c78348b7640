/*
 * Ties room and user aliases to an optional participant status as reason.
 */
package com.privator.communication_center.networking.models

import com.privator.communication_center.call.participant.CallParticipantStatus

class ParticipantUpdateResponse(
    var roomAlias: String,
    var userAlias: String,
    var reason: CallParticipantStatus?
)
