/*
 * Listens for the platform connectivity broadcast and works out whether a network is connected or
 * connecting. Only changes in that state go further: each one is rebroadcast as an app-level
 * intent with a boolean extra and then passed to the chat client. The last state is kept per
 * receiver instance, so repeats of the same value are dropped.
 */
package com.privator.android_chat_sdk.commons

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.ChatCommunicationCenter

/**
 * Receiver for connection status changes
 */
internal class ConnectionStatusChangeReceiver : BroadcastReceiver() {

    /**
     * Null until the first broadcast, so the first result always passes the duplicate check.
     */
    private var lastConnectionState: Boolean? = null

    @SuppressLint("ObsoleteSdkInt")
    override fun onReceive(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return
        if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {

            val activeNetwork = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
            // No active network counts as disconnected.
            val isConnected = activeNetwork?.isConnectedOrConnecting ?: false

            // For example, last true and new true returns here, while last true and new false
            // continues.
            if (lastConnectionState != null && (lastConnectionState == isConnected)) return

            // Stored before the sticky check, so a connected sticky result still sets the
            // baseline.
            lastConnectionState = isConnected

            // The sticky broadcast delivered on registration is forwarded only when it reports
            // disconnected.
            if (isInitialStickyBroadcast && isConnected)
                return

            // Broadcast to receivers
            val connectivityIntent = Intent(internetConnectionChangeAction)
            connectivityIntent.putExtra(hasInternetConnectionKey, isConnected)
            context.sendBroadcast(connectivityIntent)

            // Any throwable from logging or the client cast is caught here, so onReceive does not
            // throw.
            try {
                ChatCommunicationCenter.instance?.logger?.info(4096, message = "$logTag | connected:  $isConnected")
                (ChatClient.getInstance() as ChatClient).onConnected(isConnected)
            } catch (t: Throwable) {
            }
        }
    }

    companion object {
        val logTag: String = "CHAT CLIENT Connection status changeg"
        /**
         * Action and extra key that listeners use to read the rebroadcast state.
         */
        const val internetConnectionChangeAction: String = "internet_connection_change"
        const val hasInternetConnectionKey: String = "has_internet_connection"
    }
}
