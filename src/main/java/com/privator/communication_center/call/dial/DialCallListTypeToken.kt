package com.privator.communication_center.call.dial

import com.privator.communication_center.networking.models.DialCallResponse
import com.privator.communication_center.networking.models.Response
import com.google.gson.reflect.TypeToken

/**
 * @suppress
 */
internal class DialCallListTypeToken : TypeToken<Response<List<DialCallResponse>>>()
