/*
 * Room alias plus optional user alias; reason is nullable but required.
 */
package com.privator.communication_center.networking.models

import com.privator.communication_center.call.Call

class StopDialResponse(var roomAlias: String, var userAlias: String? = null, var reason: Call.EndReason?)
