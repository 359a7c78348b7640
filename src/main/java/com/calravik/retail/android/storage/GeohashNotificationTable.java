/*
 * Represents the geohash_notification link table, which pairs geohash ids with notification ids,
 * and supplies the schema migration that builds it. The constructor precompiles a two-parameter
 * insert, and addMigration must be called on the helper for the table's create and upgrade steps
 * to be added to its migrations list.
 */
package com.calravik.retail.android.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class GeohashNotificationTable extends BaseTable {

    /**
     * Compiled once per instance; geohashid and notificationid bind as parameters 1 and 2,
     * following the SQL column list.
     */
    public final SQLiteStatement insertStatement;

    public GeohashNotificationTable(SQLiteDatabase database) {
        super(database);
        this.insertStatement = database.compileStatement("INSERT INTO geohash_notification(geohashid, notificationid) VALUES (?, ?)");
    }

    @Override
    public String getTableName() {
        return "geohash_notification";
    }

    public static void addMigration(DatabaseHelper databaseHelper) {
        DatabaseMigration migration = new DatabaseMigration() {
            @Override
            public void onCreate(SQLiteDatabase database) {
                // Indexes and table are dropped first, so creation always starts from an empty
                // table and any existing links are lost.
                database.execSQL("DROP INDEX IF EXISTS geohash_notification_geohashid_idx");
                database.execSQL("DROP INDEX IF EXISTS geohash_notification_notification_idx");

                database.execSQL("DROP TABLE IF EXISTS geohash_notification;");
                // The composite primary key rejects a repeated geohash/notification pair, and the
                // cascades remove links when either parent row is deleted, provided SQLite foreign
                // key enforcement is on for the connection.
                database.execSQL(
                        "CREATE TABLE IF NOT EXISTS geohash_notification (" +
                                "geohashid integer(5) NOT NULL, " +
                                "notificationid integer(8) NOT NULL, " +
                                "PRIMARY KEY (geohashid, notificationid), " +
                                "FOREIGN KEY(geohashid) REFERENCES geohash(id) ON DELETE Cascade, " +
                                "FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)"
                );
                database.execSQL("CREATE INDEX geohash_notification_geohashid_idx ON geohash_notification(geohashid)");
                database.execSQL("CREATE INDEX geohash_notification_notification_idx ON geohash_notification(notificationid)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                // Only databases older than version 24 are rebuilt; for example, 23 to 25
                // recreates the table, while 24 to 25 leaves it untouched.
                if (oldVersion < 24) {
                    database.execSQL("DROP TABLE IF EXISTS notifications");
                    database.execSQL("DROP TABLE IF EXISTS beacons");
                    onCreate(database);
                }
            }
        };
        databaseHelper.migrations.add(migration);
    }
}
