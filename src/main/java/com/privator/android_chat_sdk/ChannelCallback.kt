/*
 * Callback pair that receives either a resolved Twilio Channel or the failure.
 */
package com.privator.android_chat_sdk

import com.twilio.chat.Channel

internal interface ChannelCallback {
    fun onSuccess(channel: Channel)
    fun onError(t: Throwable)
}
