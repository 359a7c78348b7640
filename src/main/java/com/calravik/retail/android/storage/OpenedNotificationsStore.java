/*
 * Answers whether a notification id counts as opened within an expiry window, using the
 * notifications_opened table of ids and open times. The constructor converts the expiry from
 * seconds to milliseconds and registers the table's migration. isOpened first deletes expired rows
 * and then looks up the id, so every check also prunes the table.
 */
package com.calravik.retail.android.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.core2.LogTagger;

import java.util.Date;

/* Keeps the ids of opened notifications together with the time they were opened.
 */

public final class OpenedNotificationsStore implements LogTagger {
	
	public final DatabaseHelper database;
	public final long expiryMillis;

	public OpenedNotificationsStore(DatabaseHelper database, long expirySeconds) {
		this.database = database;
		// Kept in milliseconds to match Date.getTime(). For example, 3600 seconds becomes 3600000.
		this.expiryMillis = expirySeconds * 1000;

		database.addMigration(new DatabaseMigration() {
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS notifications_opened;");
                db.execSQL("CREATE TABLE notifications_opened (id VARCHAR (255) NOT NULL PRIMARY KEY, time INTEGER NOT NULL)");
            }

            public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
                // Only databases below version 6 are rebuilt; from version 6 onward the stored
                // open times survive upgrades.
                if (fromVersion < 6) {
                    db.execSQL("DROP TABLE IF EXISTS notifications_opened;");
                    db.execSQL("CREATE TABLE notifications_opened (id VARCHAR (255) NOT NULL PRIMARY KEY, time INTEGER NOT NULL)");
                }
            }
        });
	}
	
	public boolean isOpened(String id, Date now) {
		SQLiteDatabase db = database.getDatabase();

        Cursor cursor = null;
        try {
            // Remove old notifications
            db.delete("notifications_opened",
                    "time < ?",
                    new String[]{"" + (now.getTime() - expiryMillis)});

            // Query for this notification's id.
            cursor = db.query("notifications_opened",
                    new String[]{"id"},
                    "id = ?",
                    new String[]{id},
                    null, null, null);

            // The purge compares the time column with milliseconds, so open times must be stored
            // in milliseconds. With an expiry of 1000 ms and now at 5000, a row at 3999 is
            // deleted, while a row at 4000 remains and counts as opened.
            return cursor != null && cursor.getCount() > 0;

        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
