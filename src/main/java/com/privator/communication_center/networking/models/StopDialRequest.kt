/*
 * Room alias to stop, with an optional Call.EndReason defaulting null.
 */
package com.privator.communication_center.networking.models

import com.privator.communication_center.call.Call

class StopDialRequest(var roomAlias: String, var reason: Call.EndReason? = null)
