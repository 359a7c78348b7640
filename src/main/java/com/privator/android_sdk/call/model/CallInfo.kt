/*
 * Serializable description of a call: its id, direction, type, caller and callees.
 */
package com.privator.android_sdk.call.model

import java.io.Serializable

interface CallInfo : Serializable {
    val callId: String
    val direction: CallDirection?
    val type: CallType?
    val caller: String?
    val callees: Iterable<String>?
}
