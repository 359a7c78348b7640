/*
 * Describes a received chat that the app configures and then presents. asNotification and the
 * capability methods return the chat for chaining and should be called before show, which decides
 * how the chat is presented.
 */
package com.privator.android_sdk.intent.chat

import android.annotation.SuppressLint
import android.content.Context
import com.privator.android_sdk.intent.call.CallCapabilities
import com.privator.android_sdk.intent.call.CallOptions

interface IncomingChat : Chat {

    /**
     * Add a notification.
     *
     * @return [IncomingChat] incoming chat object
     */
    @SuppressLint("NewApi")
    fun asNotification(): IncomingChat

    @SuppressLint("NewApi")
    fun show(context: Context)

    fun withAudioCallCapability(callCapabilities: CallCapabilities, callOptions: CallOptions): IncomingChat
    fun withAudioUpgradableCallCapability(callCapabilities: CallCapabilities, callOptions: CallOptions): IncomingChat
    fun withAudioVideoCallCapability(callCapabilities: CallCapabilities, callOptions: CallOptions): IncomingChat
}
