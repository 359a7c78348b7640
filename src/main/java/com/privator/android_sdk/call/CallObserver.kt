package com.privator.android_sdk.call

import com.privator.android_sdk.intent.call.Call

/**
 * Interface defining call observer
 */
interface CallObserver {

    /**
     * Invoked when a call is created
     */
    fun onCallCreated(call: Call)

    /**
     * Invoked when a call is started
     */
    fun onCallStarted(call: Call)

    /**
     *  Invoked when the call ends
     */
    fun onCallEnded(call: Call)

    /**
     * Invoked when something goes wrong!
     */
    fun onCallEndedWithError(call: Call, callException: CallException)
}
