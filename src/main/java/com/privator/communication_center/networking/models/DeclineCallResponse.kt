package com.privator.communication_center.networking.models

import com.privator.communication_center.call.Call

/**
 * The model representing call decline response
 */
internal class DeclineCallResponse(var roomAlias: String, var userAlias: String, var reason: Call.DeclineReason?)
