/*
 * Pairs a chat alias with an optional, reassignable OnChatReadyListener callback.
 */
package com.privator.android_chat_sdk.model

import com.privator.android_chat_sdk.OnChatReadyListener

data class ChatOpeningRequest(val alias: String, var onOnChatReadyListener: OnChatReadyListener?)
