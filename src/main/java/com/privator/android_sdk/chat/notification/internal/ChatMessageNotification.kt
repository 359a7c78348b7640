/*
 * Posts one grouped chat notification per channel for an incoming message. The channel's message
 * bodies build up in ChatNotificationStore, so each post redraws the whole conversation. show()
 * stops early if app notifications are off, if the channel's importance is none, or if the chat
 * screen for that channel is resumed. Otherwise it recreates the channel, appends the body, builds
 * a messaging style and hands the result to the notify helper with the channel id. Call
 * enableLaunchActivity() before show() to add a full-screen intent; tapping or dismissing the
 * notification goes to broadcast receivers.
 */
package com.privator.android_sdk.chat.notification.internal

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import com.privator.android_chat_sdk.IncomingChatMessage
import com.privator.android_sdk.R
import com.privator.android_sdk.chat.PrivatorChatActivity
import com.privator.android_sdk.intent.PrivatorIntent
import com.privator.android_sdk.sound.isDND
import com.privator.android_sdk.sound.isSilent
import com.privator.android_sdk.utils.notify

internal class ChatMessageNotification(context: Context, title: String?, incomingChatMessage: IncomingChatMessage, extras: Bundle?) : AbstractChatNotification(context, title, incomingChatMessage, extras) {

    /**
     * Combines FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP so the screen turns on. The lock has a
     * 100 ms timeout, so it releases itself without an explicit release call.
     */
    private fun acquireWakeLock(context: Context) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.privator.android_sdk:notification")
        wakeLock.acquire(100L)
    }

    /**
     * False by default; only enableLaunchActivity sets it, and show() reads it to decide whether
     * to attach a full-screen intent.
     */
    private var launchActivity = false

    /**
     * Returns this so it can be chained, as in
     * ChatMessageNotification(...).enableLaunchActivity().show().
     */
    fun enableLaunchActivity(): ChatMessageNotification {
        launchActivity = true
        return this
    }

    @SuppressLint("WrongConstant")
    override fun show() {

        // When the user has disabled notifications for the app, nothing happens, including the
        // wake lock and the store update.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On first use the channel does not exist yet and is null, so execution continues
                // and the channel is created further down.
                val channel = NotificationManagerCompat.from(context).getNotificationChannel(notificationChannelName)
                if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) {
                    return
                }
            }
            // The screen is woken only when the device is neither in do-not-disturb nor silent.
            // This runs before the resumed-chat check below.
            if (!context.isDND() && !context.isSilent()) {
                acquireWakeLock(context)
            }

            val channelId = incomingChatMessage.channelId


            // If the chat activity is resumed and shows the room whose key equals this channel id,
            // no notification is posted and the message is not stored.
            PrivatorChatActivity.instance?.let {
                if (it.isResumed) {
                    if (it.getRoomStructureKey() == channelId)
                        return
                }
            }

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Creating a channel with an existing id does not raise the importance of a channel
            // the user has changed, which is why the IMPORTANCE_NONE check above is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(notificationChannelName, "Chat", NotificationManager.IMPORTANCE_MAX)
                notificationChannel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                notificationChannel.setShowBadge(true)
                notificationChannel.enableVibration(true)
                notificationChannel.enableLights(true)
                notificationChannel.setBypassDnd(true)
                notificationManager.createNotificationChannel(notificationChannel)
            }

            // The store is keyed by channel id. An empty list is put first so the non-null
            // assertions below hold.
            val notificationStore = ChatNotificationStore
            if (!notificationStore.containsNotifications(channelId)) {
                notificationStore.putNotifications(channelId, ArrayList())
            }
            notificationStore.addNotification(channelId, incomingChatMessage.messageBody)

            val messagingStyle: NotificationCompat.MessagingStyle
            // From API 28 a Person sender is used. A blank channel name becomes a single space, so
            // the name is never empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val user2 = Person.Builder()
                        .setName(incomingChatMessage.channelName.ifBlank { " " })
                        .setBot(true)
                        .setKey(this.title)
                        .setUri(incomingChatMessage.author)
                        .build()

                messagingStyle = NotificationCompat.MessagingStyle(user2)
                // Every stored message gets the current time, so the order on screen follows the
                // order of the stored list.
                for (item in notificationStore.getNotifications(channelId)!!) {
                    messagingStyle.addMessage(item, System.currentTimeMillis(), user2)
                }
            } else {
                val personName = incomingChatMessage.channelName
                messagingStyle = NotificationCompat.MessagingStyle(personName)
                for (item in notificationStore.getNotifications(channelId)!!) {
                    // Before API 28 the sender is the notification title, or a single space when
                    // the channel name is blank.
                    messagingStyle.addMessage(item, System.currentTimeMillis(), if (personName.isBlank()) " " else title)
                }
            }

            val notificationList = notificationStore.getNotifications(channelId)!!
            // For example, three stored bodies give content info "3", badge number 3 and the
            // plural subtitle chosen for 3.
            val notificationSize = notificationList.size

            // Falls back to the notification title when the channel name is blank.
            messagingStyle.conversationTitle = if (!incomingChatMessage.channelName.isBlank()) incomingChatMessage.channelName else this.title
            messagingStyle.isGroupConversation = true


            val notificationBuilder = NotificationCompat.Builder(context, notificationChannelName)
                    .setContentTitle(title)
                    .setContentText(incomingChatMessage.messageBody)
                    .setSmallIcon(smallIconResInt)
                    .setGroup(incomingChatMessage.channelId)
                    .setContentInfo(notificationSize.toString())
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setSubText(context.resources.getQuantityString(R.plurals.privator_chat_notification_subtitle, notificationSize, notificationSize))
                    .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
                    .setDeleteIntent(createReceiverPendingIntent(channelId, ChatNotificationDeleteActionReceiver::class.java))
                    .setContentIntent(createReceiverPendingIntent(channelId, ChatNotificationActionReceiver::class.java))
                    .setGroupSummary(true)
                    .setNumber(notificationSize)
                    .setStyle(messagingStyle)
                    .setPriority(NotificationCompat.PRIORITY_MAX)

            // The color is applied only when set, converted with toInt().
            color?.let { notificationBuilder.setColor(it.toInt()) }

            if (launchActivity) {

                val contextApp: Context = context.applicationContext
                val notifyIntent = PrivatorIntent(contextApp, PrivatorChatActivity::class.java).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    this@ChatMessageNotification.extras?.let { putExtras(it) }
                }

                // The request code ORs the hash of the class simple name with the hash of the
                // message id. FLAG_UPDATE_CURRENT makes a matching pending intent take the new
                // extras.
                val notifyPendingIntent = PendingIntent.getActivity(
                        contextApp, javaClass.simpleName.hashCode() or incomingChatMessage.id.hashCode(),
                        notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                notificationBuilder.setFullScreenIntent(notifyPendingIntent, true)
            }

            // Posted with the channel id, so a later message for the same channel goes through the
            // same call with its updated list.
            notificationManager.notify(channelId, notificationBuilder.build())
        }
    }

    /**
     * Create a broadcast [PendingIntent] for the receiver of the specific [Class]
     *
     * @param channelId the channel id, also used as request code
     * @param type      the class
     * @return the pending intent
     */
    private fun createReceiverPendingIntent(channelId: String, type: Class<*>): PendingIntent {
        // Delete and content intents share the channelId.hashCode() request code. They stay
        // distinct pending intents because their component and action differ.
        return PendingIntent.getBroadcast(context,
                channelId.hashCode(),
                createReceiverIntent(type),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Create an [Intent] for the receiver of the specific [Class]
     *
     * @param type the class
     * @return the intent
     */
    private fun createReceiverIntent(type: Class<*>): Intent {
        // The action is the receiver's class name. Caller extras are added after CHANNEL_ID_KEY,
        // so an extra with the same key replaces the channel id.
        val intent = Intent(context, type).apply {
            action = type.name
            putExtra(CHANNEL_ID_KEY, incomingChatMessage.channelId)
            this@ChatMessageNotification.extras?.let { putExtras(it) }
        }
        return intent
    }

    companion object {
        /**
         * Extra key under which createReceiverIntent stores the channel id for the receivers.
         */
        const val CHANNEL_ID_KEY = "channel_id"
    }

    /**
     * Assigned only in acquireWakeLock; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var wakeLock: PowerManager.WakeLock
}
