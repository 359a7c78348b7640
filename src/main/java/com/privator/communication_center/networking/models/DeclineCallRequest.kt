package com.privator.communication_center.networking.models

import com.privator.communication_center.call.Call

/**
 * The model representing call decline request
 */
internal class DeclineCallRequest(var roomAlias: String, var reason: Call.DeclineReason? = null)
