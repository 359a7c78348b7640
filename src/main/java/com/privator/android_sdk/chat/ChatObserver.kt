package com.privator.android_sdk.chat

/**
 * Chat events observer, registered on the [ChatModule]; the module also rebroadcasts its events to the app's
 * [com.privator.android_sdk.chat.notification.ChatEventBroadcastReceiver]s
 */
interface ChatObserver
