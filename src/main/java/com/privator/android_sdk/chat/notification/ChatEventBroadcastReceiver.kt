/*
 * Base for receivers of the chat event action that also take chat observer callbacks.
 */
package com.privator.android_sdk.chat.notification

import com.privator.android_sdk.chat.ChatObserver
import com.privator.android_sdk.notification.BaseEventBroadcastReceiver

abstract class ChatEventBroadcastReceiver : BaseEventBroadcastReceiver("com.privator.android_sdk.CHAT_EVENT_ACTION"), ChatObserver
