/*
 * Fetches pages of a channel's messages over the network, with results returned through listener,
 * which ChannelMessagePager sets to itself when constructed.
 */
package com.privator.android_chat_sdk.messages

import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.twilio.chat.Channel

interface RemoteMessageSource {
    var listener : PagedMessageListener?
    fun fetchNewerThan(twilioChannel: Channel?, message : ChatMessage)
    fun fetchOlderThan(twilioChannel: Channel?, message : ChatMessage)
    fun fetchLatest(twilioChannel: Channel?)
    fun resume(twilioChannel: Channel)
    fun pause()
    fun dispose()
}
