/*
 * Runs when a chat notification is dismissed and clears all stored state for the channel id named
 * in the extras.
 */
package com.privator.android_sdk.chat.notification.internal

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ChatNotificationDeleteActionReceiver : BroadcastReceiver() {

    @SuppressLint("NewApi")
    override fun onReceive(context: Context, intent: Intent) {

        if (intent.extras == null) return

        val channelId = intent.getStringExtra("channel_id")!!
        ChatNotificationStore.deleteNotifications(context, channelId)
    }
}
