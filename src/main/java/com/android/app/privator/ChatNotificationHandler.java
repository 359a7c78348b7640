/*
 * Customizes how the chat SDK presents incoming chats: notifications it builds are tinted gray,
 * and every incoming chat is shown as a notification through the stored context, whether the app
 * is in the background or the screen is locked.
 */
package com.android.app.privator;

import android.content.Context;
import android.graphics.Color;

import com.privator.android_sdk.chat.model.ChatInfo;
import com.privator.android_sdk.chat.notification.ChatNotificationListener;
import com.privator.android_sdk.chat.notification.ChatNotificationStyle;
import com.privator.android_sdk.intent.call.CallCapabilities;
import com.privator.android_sdk.intent.call.CallOptions;
import com.privator.android_sdk.intent.chat.IncomingChat;

public class ChatNotificationHandler implements ChatNotificationListener {

    /**
     * Held for the handler's lifetime; MainApplication passes the Application itself, so no
     * activity is retained here.
     */
    private Context context;

    public ChatNotificationHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onCreateNotification(ChatInfo chatInfo, ChatNotificationStyle style) {
        style.setNotificationColor(Color.GRAY);
    }

    @Override
    public void onIncomingChat(IncomingChat incomingChat, boolean isBackground, boolean isScreenLocked) {
        CallCapabilities callCapabilities = new CallCapabilities().withChat().withFileSharing().withWhiteboard().withScreenSharing();
        CallOptions callOptions = new CallOptions();

        incomingChat.asNotification().show(context);
    }
}
