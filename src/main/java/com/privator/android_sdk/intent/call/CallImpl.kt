/*
 * Serializable call record that pairs call info with a transient live call, plus default
 * capabilities and options that callers may replace.
 */
package com.privator.android_sdk.intent.call

import com.privator.android_sdk.call.model.CallInfo
import com.privator.communication_center.call.Call as OngoingCall
import java.io.Serializable

open class CallImpl(@Transient var ongoingCall: OngoingCall?, override open var callInfo: CallInfo) : Call, Serializable {
    var callCapabilities = CallCapabilities()
    var callOptions = CallOptions()
}
