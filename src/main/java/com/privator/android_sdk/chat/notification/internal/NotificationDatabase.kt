/*
 * Defines the SQLite schema for stored chat notifications and the helper that opens it. Any
 * version change, up or down, drops the table and recreates it empty, so stored rows are lost.
 * deleteAllNotifications opens a writable database, removes every row and closes it.
 */
package com.privator.android_sdk.chat.notification.internal

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns

object NotificationDatabase {
    /**
     * Opens the database named by DATABASE_NAME at DATABASE_VERSION and runs CREATE_TABLE_SQL the
     * first time it is created.
     */
    class DatabaseHelper(context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(CREATE_TABLE_SQL)
        }

        /**
         * A downgrade is handled like an upgrade, so opening with an older version also drops the
         * table and recreates it.
         */
        override fun onDowngrade(
            db: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int
        ) {
            onUpgrade(db, oldVersion, newVersion)
        }

        override fun onUpgrade(
            db: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int
        ) {
            // The table is dropped before it is recreated, so no data survives a version change.
            db.execSQL(DROP_TABLE_SQL)
            onCreate(db)
        }

        companion object {
            // If you change the database schema, you must increment the database version.
            const val DATABASE_VERSION = 2
            const val DATABASE_NAME = "DBNotification.db"
        }
    }

    /**
     * Column names for the table; _ID comes from BaseColumns.
     */
    class ChatNotificationColumns : BaseColumns {
        companion object {
            const val TABLE_NAME = "chat_notification"
            const val MESSAGE_ID = "message_id"
            const val CONTENT = "content"
            const val CHANNEL_ID = "channel_id"
            const val CHANNEL_NAME = "channel_name"
            const val PARTICIPANTS = "participants"
            const val PARTICIPANT_RECEIVER = "participant_receiver"
            const val PARTICIPANT_AUTHOR = "participant_author"
        }
    }

    /**
     * Delete all notifications
     * @param context the context
     */
    fun deleteAllNotifications(context: Context){
        // A new helper is made on each call, and its database is closed after the delete.
        val dbHelper = DatabaseHelper(context)
        // Gets the data repository in write mode
        val db: SQLiteDatabase = dbHelper.writableDatabase
        // A null where clause deletes every row while keeping the table.
        db.delete(ChatNotificationColumns.TABLE_NAME, null, null)
        db.close()
    }

    private const val DROP_TABLE_SQL = "DROP TABLE IF EXISTS chat_notification"

    /**
     * SQLite gives MESSAGE_ID's LONG declared type numeric affinity; the other data columns are
     * TEXT, and _ID autoincrements.
     */
    private const val CREATE_TABLE_SQL =
            ("CREATE TABLE " + ChatNotificationColumns.TABLE_NAME + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    ChatNotificationColumns.MESSAGE_ID + " LONG," +
                    ChatNotificationColumns.CHANNEL_ID + " TEXT," +
                    ChatNotificationColumns.CHANNEL_NAME + " TEXT," +
                    ChatNotificationColumns.PARTICIPANTS + " TEXT," +
                    ChatNotificationColumns.PARTICIPANT_RECEIVER + " TEXT," +
                    ChatNotificationColumns.PARTICIPANT_AUTHOR + " TEXT," +
                    ChatNotificationColumns.CONTENT + " TEXT)")

}
