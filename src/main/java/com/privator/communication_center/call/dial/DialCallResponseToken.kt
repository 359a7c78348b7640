/*
 * Gives Gson the full generic type Response<DialCallResponse> for parsing dial call replies.
 */
package com.privator.communication_center.call.dial

import com.privator.communication_center.networking.models.DialCallResponse
import com.privator.communication_center.networking.models.Response
import com.google.gson.reflect.TypeToken

internal class DialCallResponseToken : TypeToken<Response<DialCallResponse>>()
