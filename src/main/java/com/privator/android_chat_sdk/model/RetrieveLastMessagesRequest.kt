package com.privator.android_chat_sdk.model

import com.privator.android_chat_sdk.OnLastUnreadMessageListener

/**
 * Module-internal pairing of an alias with an optional, reassignable OnLastUnreadMessageListener;
 * data-class equality compares both fields.
 */
internal data class RetrieveLastMessagesRequest(val alias: String,
                                                var onLastUnreadMessage: OnLastUnreadMessageListener?)
