/*
 * A Room database that exposes three DAOs, built once per process and shared through the
 * companion.
 */
package com.privator.android_chat_sdk.persistence

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

abstract class PrivatorChatDatabase : RoomDatabase() {

    abstract fun channelDao(): ChannelDao
    abstract fun channelUserDao(): ChannelUserDao
    abstract fun messageDao(): MessageDao

    companion object {

        /**
         * Volatile makes an instance written in the synchronized block visible to threads doing
         * the unlocked first check.
         */
        @Volatile
        private var INSTANCE: PrivatorChatDatabase? = null

        internal val provider get() = this

        fun getDatabase(context: Context): PrivatorChatDatabase {
            if (INSTANCE == null) {
                synchronized(PrivatorChatDatabase::class) {
                    // It is built from the application context. fallbackToDestructiveMigration
                    // drops and recreates the tables when the schema version changes without a
                    // migration, so stored channels and messages are lost.
                    if (INSTANCE == null) INSTANCE = Room.databaseBuilder(
                            context.applicationContext, PrivatorChatDatabase::class.java,
                            "privator_chat_db.db"
                    ).fallbackToDestructiveMigration().build()
                }
            }
            return INSTANCE!!
        }

    }
}
