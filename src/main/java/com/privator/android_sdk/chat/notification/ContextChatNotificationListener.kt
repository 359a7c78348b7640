package com.privator.android_sdk.chat.notification

import android.content.Context
import com.privator.android_sdk.chat.model.ChatInfo
import com.privator.android_sdk.intent.chat.IncomingChat
import java.lang.ref.WeakReference

/**
 * Default notification listener that shows the incoming chat notifications
 *
 * @param mContext
 */
class ContextChatNotificationListener(private val mContext: WeakReference<Context>) : ChatNotificationListener {

    /**
     * Called when an incoming chat arrives
     *
     * @param chat incoming chat info
     * @param isDnd true if do not disturb mode is active, false otherwise
     * @param isScreenLocked true if the screen is locked, false otherwise
     */
    override fun onIncomingChat(chat: IncomingChat, isDnd: Boolean, isScreenLocked: Boolean) {
        // The context is held weakly; if it has been collected, nothing is shown. isDnd and
        // isScreenLocked are not checked.
        chat.asNotification().show(mContext.get() ?: return)
    }

    /**
     * Intentionally empty: the style is left unchanged.
     */
    override fun onCreateNotification(chatInfo: ChatInfo, notificationStyle: ChatNotificationStyle) {}
}
