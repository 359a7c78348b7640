/*
 * Callbacks for an incoming chat, with do-not-disturb and screen-lock flags, and for styling a
 * newly created chat notification.
 */
package com.privator.android_sdk.chat.notification

import com.privator.android_sdk.chat.model.ChatInfo
import com.privator.android_sdk.intent.chat.IncomingChat

interface ChatNotificationListener {

    fun onIncomingChat(chat: IncomingChat, isDnd: Boolean, isScreenLocked: Boolean)

    fun onCreateNotification(chatInfo: ChatInfo, notificationStyle: ChatNotificationStyle)
}
