package com.privator.android_sdk.intent.call

import com.privator.android_sdk.call.model.CallInfo

/**
 * Common view of a call, exposing only the info used to perform it.
 */
interface Call {

    /**
     * Call info used to perform the call
     */
    val callInfo: CallInfo
}
