/*
 * Stores one last-match timestamp per cooldown group in the cooldown table. The constructor
 * registers a migration on the helper that builds the table. After that, getLastMatchTimestamp
 * reads a group's value and setLastMatchTimestamp writes it, both through the helper's database.
 */
package com.calravik.retail.android.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.core2.LogFormatter;

public class CooldownStore implements LogFormatter {
    public final DatabaseHelper databaseHelper;

    public CooldownStore(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        databaseHelper.addMigration(new DatabaseMigration() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                final String dropCooldownTableSql = "DROP TABLE IF EXISTS cooldown;";
                final String createCooldownTableSql = "CREATE TABLE cooldown ( " +
                        "cooldown_group TEXT PRIMARY KEY, last_match_timestamp INTEGER);";
                db.execSQL(dropCooldownTableSql);
                db.execSQL(createCooldownTableSql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // An upgrade from a version below 8 drops and recreates the table, so stored
                // timestamps are lost; from version 8 on the table is left as is.
                if (oldVersion < 8) {
                    final String dropCooldownTableSql = "DROP TABLE IF EXISTS cooldown;";
                    final String createCooldownTableSql = "CREATE TABLE cooldown ( " +
                            "cooldown_group TEXT PRIMARY KEY, last_match_timestamp INTEGER);";
                    db.execSQL(dropCooldownTableSql);
                    db.execSQL(createCooldownTableSql);
                }
            }
        });
    }

    /**
     * Returns an empty option when the group has no row. cooldown_group is the primary key, so at
     * most one row matches, and the first row is used.
     */
    public Option<Long> getLastMatchTimestamp(String cooldownGroup) {
        SQLiteDatabase db = databaseHelper.getDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("cooldown", new String[]{"last_match_timestamp"}, "cooldown_group = ?",
                    new String[]{cooldownGroup}, null, null, null);
            if (cursor.moveToFirst()) {
                return new SomeOption<>(cursor.getLong(0));
            } else {
                return EmptyOption.empty();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void setLastMatchTimestamp(String cooldownGroup, long timestamp) {
        SQLiteDatabase db = databaseHelper.getDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("cooldown_group", cooldownGroup);
            contentValues.put("last_match_timestamp", timestamp);

            // replace removes any row with the same cooldown_group primary key before inserting.
            // Repeated calls for one group therefore keep a single row holding the latest
            // timestamp.
            db.replace("cooldown", null, contentValues);
        } catch (Exception ex) {
            ex.getMessage();
        }
    }
}
