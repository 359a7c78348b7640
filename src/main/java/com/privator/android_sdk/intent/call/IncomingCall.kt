package com.privator.android_sdk.intent.call

import android.content.Context

/**
 * Handle for a received call; the with* methods and asNotification return a call for chaining
 * before show.
 */
interface IncomingCall : Call {


    /**
     * Add capabilities to the call
     */
    fun withCapabilities(capabilities: CallCapabilities): IncomingCall

    /**
     * Add options to the call
     */
    fun withOptions(options: IncomingCallOptions): IncomingCall

    /**
     * Shows the incoming call
     */
    fun show(context: Context)

    /**
     * Do not display incoming call as a fullscreen notification
     */
    fun asNotification(): IncomingCall
}
