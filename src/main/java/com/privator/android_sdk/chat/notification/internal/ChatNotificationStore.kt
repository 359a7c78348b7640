/*
 * Tracks chat notifications in two places: a lock-guarded in-memory map of string lists per key,
 * and a chat_notification database table with one row per incoming message. Restoring reads every
 * row back on an IO block and passes each rebuilt message to the notifier's chat listeners.
 * Deleting a channel removes its rows, its map entry and its shown notification, in that order.
 */
package com.privator.android_sdk.chat.notification.internal

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import com.privator.android_chat_sdk.IncomingChatMessage
import com.privator.android_chat_sdk.commons.IO
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.notification.PrivatorNotificator
import com.privator.android_sdk.utils.cancel

internal object ChatNotificationStore {

    /**
     * Insertion-ordered; deleteNotifications uses the channel id as the key, and every read and
     * write here takes the lock.
     */
    private val notificationsByKey = LinkedHashMap<String, MutableList<String>>()

    private val lock = Object()

    fun containsNotifications(key: String): Boolean = synchronized(lock) { notificationsByKey.containsKey(key) }

    /**
     * Returns the live list itself, so callers that change it do so outside the lock.
     */
    fun getNotifications(key: String): MutableList<String>? = synchronized(lock) { notificationsByKey[key] }

    fun removeNotifications(key: String) {
        synchronized(lock) {
            notificationsByKey.remove(key)
        }
    }

    fun deleteNotifications(context: Context, channelId: String) {

        // Each call opens a new helper and closes the database right after the delete.
        val db = NotificationDatabase.DatabaseHelper(context).writableDatabase

        db.delete("chat_notification", "channel_id = ?", arrayOf(channelId))
        db.close()

        removeNotifications(channelId)
        cancelNotification(context, channelId)
    }

    fun putNotifications(key: String, value: MutableList<String>) = synchronized(lock) { notificationsByKey[key] = value }

    fun addNotification(key: String, value: String) {
        // Throws if the key has no list yet, so putNotifications must run first for that key.
        synchronized(lock) { notificationsByKey[key]!!.add(value) }
    }

    fun restoreNotifications(context: Context) {
        IO {
            try {
                val notifications: MutableList<IncomingChatMessage> = mutableListOf()
                val databaseHelper = NotificationDatabase.DatabaseHelper(context)
                val db = databaseHelper.writableDatabase
                // WHERE 1=1 filters nothing, so every stored notification is restored.
                val cursor = db.rawQuery("SELECT * FROM chat_notification WHERE 1=1", null)

                while (cursor.moveToNext()) {
                    val messageId = cursor.getLong(cursor.getColumnIndex("message_id"))
                    val channelId = cursor.getString(cursor.getColumnIndex("channel_id"))
                    val channelName = cursor.getString(cursor.getColumnIndex("channel_name"))
                    val participants = cursor.getString(cursor.getColumnIndex("participants"))
                    val content = cursor.getString(cursor.getColumnIndex("content"))
                    val participantReceiver = cursor.getString(cursor.getColumnIndex("participant_receiver"))
                    val participantAuthor = cursor.getString(cursor.getColumnIndex("participant_author"))

                    // Participants were saved with joinToString's ", " separator, so splitting on
                    // ", " rebuilds the list; for example, "a, b" gives a and b.
                    notifications.add(IncomingChatMessage(id = messageId, channelId = channelId, channelName = channelName, participantsAlias = participants.split(", "), receiver = participantReceiver, author = participantAuthor, messageBody = content)
                    )
                }
                cursor.close()
                db.close()

                // Throws if the SDK instance is not a PrivatorSDK, and the catch below swallows
                // it, so nothing is re-posted.
                val sdkClient = PrivatorSDK.instance as PrivatorSDK

                notifications.forEach {
                    PrivatorNotificator.notifyChatListeners(context.applicationContext, sdkClient, it)
                }
            } catch (e: Throwable) {
                // stored notifications are not restored on failure
            }
        }
    }

    fun saveNotification(context: Context, incomingChatMessage: IncomingChatMessage): Long {
        val db = NotificationDatabase.DatabaseHelper(context).writableDatabase

        val values = ContentValues().apply {
            put("content", incomingChatMessage.messageBody)
            put("message_id", incomingChatMessage.id)
            put("channel_id", incomingChatMessage.channelId)
            put("channel_name", incomingChatMessage.channelName)
            put("participants", incomingChatMessage.participantsAlias.joinToString())
            put("participant_receiver", incomingChatMessage.receiver)
            put("participant_author", incomingChatMessage.author)
        }
        // Returns the new row id, or -1 if the insert fails, as SQLiteDatabase.insert does.
        val chat = db.insert("chat_notification", null, values)
        db.close()
        return chat
    }

    fun cancelNotification(context: Context, channelId: String) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(channelId)
    }
}
