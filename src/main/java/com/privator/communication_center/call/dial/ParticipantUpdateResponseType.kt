package com.privator.communication_center.call.dial

import com.privator.communication_center.networking.models.ParticipantUpdateResponse
import com.privator.communication_center.networking.models.Response
import com.google.gson.reflect.TypeToken

/**
 * @suppress
 */
internal class ParticipantUpdateResponseType : TypeToken<Response<ParticipantUpdateResponse?>>()
