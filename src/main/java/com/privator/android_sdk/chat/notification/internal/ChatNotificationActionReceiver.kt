/*
 * Handles a tap on a chat notification. It always cancels the channel's notification, then opens
 * the chat screen for the first target alias unless that chat is already resumed on screen.
 */
package com.privator.android_sdk.chat.notification.internal

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_sdk.chat.PrivatorChatActivity
import com.privator.android_sdk.client.PrivatorSDKClient

internal class ChatNotificationActionReceiver : BroadcastReceiver() {

    @SuppressLint("NewApi")
    override fun onReceive(context: Context, intent: Intent) {

        // Broadcasts without extras are ignored; if extras exist but the channel id or alias list
        // is missing, the !! operators throw.
        if (intent.extras == null) return

        val channelId = intent.getStringExtra("channel_id")!!
        val userAliases = intent.extras!!.getStringArrayList("TARGET_USER_ALIASES_KEY")!!
        val privatorSDKClient = PrivatorSDKClient.getInstance() as? PrivatorSDKClient

        ChatNotificationStore.cancelNotification(context, channelId)

        // Built from the own alias and the first target alias, then compared with the visible chat
        // screen's room key so the same chat is not reopened.
        val key = ChatClient.getInstance().channelRepository?.generateRoomStructureKey(ChatClient.getInstance().myAlias!!, userAliases[0])

        // the chat is already shown on screen
        PrivatorChatActivity.instance?.let {
            if (it.isResumed && it.getRoomStructureKey() != null && it.getRoomStructureKey() == key)
                return
        }

        // Nothing opens unless the instance is a PrivatorSDKClient.
        privatorSDKClient?.showChatActivity(userAliases[0], channelId, intent.extras)
    }
}
