/*
 * Holds callees plus record, duration and call type; all but callees nullable.
 */
package com.privator.communication_center.networking.models

import com.privator.communication_center.call.CallType

data class DialCallRequest(
    val callee: List<String>,
    val record: Boolean? = false,
    val duration: Int? = 0,
    val callType: CallType?
)
