/*
 * Base for chat notifications that carries the context, title, message and extras, and sets a
 * default colour and icon that subclasses may change.
 */
package com.privator.android_sdk.chat.notification.internal

import android.content.Context
import android.os.Bundle
import com.privator.android_chat_sdk.IncomingChatMessage
import com.privator.android_sdk.R
import com.privator.android_sdk.chat.notification.ChatNotification
import com.privator.android_sdk.chat.notification.ChatNotificationStyle
import com.privator.android_sdk.notification.BaseNotificationImpl

internal abstract class AbstractChatNotification(
        val context: Context,
        val title: String?,
        val incomingChatMessage: IncomingChatMessage,
        val extras: Bundle?,
) : BaseNotificationImpl<ChatNotification, ChatNotificationStyle>(), ChatNotification {

    /**
     * Built from the runtime class name, so each concrete subclass gets its own channel name.
     */
    val notificationChannelName: String = "com.privator.android_sdk.notification_channel_${javaClass.simpleName}"

    override var color: Int? = null
    override var smallIconResInt: Int = R.drawable.ic_privator_chat
}
