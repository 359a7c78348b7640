/*
 * Holds a call's optional type and creation date string, its duration (default 0) and record flag
 * (default false).
 */
package com.privator.communication_center.networking.models

import com.privator.communication_center.call.CallType

class CallOptionResponse {
    var callType: CallType? = null
    var creationDate: String? = null
    var duration = 0
    var record = false
}
