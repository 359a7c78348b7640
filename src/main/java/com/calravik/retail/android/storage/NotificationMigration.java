/*
 * Defines the notification table's schema and how it is created or brought forward during database
 * upgrades. onCreate builds the table from scratch, while onUpgrade applies version steps in
 * order, so a database below 24 runs both the rebuild and the copy step in one call. The 23-column
 * list appears three times and must stay identical, because the copy step moves rows by position.
 */
package com.calravik.retail.android.storage;

import android.database.sqlite.SQLiteDatabase;

public final class NotificationMigration implements DatabaseMigration {
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The index is dropped before the table so the CREATE INDEX below, which has no IF NOT
        // EXISTS, cannot hit an existing name; any stored notifications are discarded.
        db.execSQL("DROP INDEX IF EXISTS notification_id_idx");
        db.execSQL("DROP TABLE IF EXISTS notification;");

        // Column order matters: the upgrade copy uses SELECT *, which matches columns by position
        // rather than by name.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS notification (" +
                        "id INTEGER NOT NULL PRIMARY KEY, " +
                        "campaignid integer NOT NULL, " +
                        "geofence_id varchar, " +
                        "latitude real, " +
                        "longitude real, " +
                        "match_range integer, " +
                        "match_range_lat real, " +
                        "match_range_long real, " +
                        "offered boolean, " +
                        "delete_after_match boolean, " +
                        "opening_hours_mon integer, " +
                        "opening_hours_tue integer, " +
                        "opening_hours_wed integer, " +
                        "opening_hours_thu integer, " +
                        "opening_hours_fri integer, " +
                        "opening_hours_sat integer, " +
                        "opening_hours_sun integer, " +
                        "beacon_uuid varchar, " +
                        "beacon_major_id integer, " +
                        "beacon_minor_id integer, " +
                        "region_label varchar, " +
                        "is_polygon boolean, " +
                        "is_external_region boolean " +
                        ");");

        // Runs after the table exists, since the index needs it.
        db.execSQL("CREATE INDEX notification_id_idx ON notification(id)");
    }

    /**
     * Each step checks only oldVersion, so the steps are cumulative and newVersion is not
     * consulted; for example, 23 runs both blocks, 24 runs only the copy step, and 25 or higher
     * changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 24) {
            // Tables from older schemas are dropped and notification is rebuilt empty, so
            // databases below 24 lose all notification data.
            db.execSQL("DROP TABLE IF EXISTS notifications");
            db.execSQL("DROP TABLE IF EXISTS beacons");

            db.execSQL("DROP INDEX IF EXISTS notification_id_idx");
            db.execSQL("DROP TABLE IF EXISTS notification;");

            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS notification (" +
                            "id INTEGER NOT NULL PRIMARY KEY, " +
                            "campaignid integer NOT NULL, " +
                            "geofence_id varchar, " +
                            "latitude real, " +
                            "longitude real, " +
                            "match_range integer, " +
                            "match_range_lat real, " +
                            "match_range_long real, " +
                            "offered boolean, " +
                            "delete_after_match boolean, " +
                            "opening_hours_mon integer, " +
                            "opening_hours_tue integer, " +
                            "opening_hours_wed integer, " +
                            "opening_hours_thu integer, " +
                            "opening_hours_fri integer, " +
                            "opening_hours_sat integer, " +
                            "opening_hours_sun integer, " +
                            "beacon_uuid varchar, " +
                            "beacon_major_id integer, " +
                            "beacon_minor_id integer, " +
                            "region_label varchar, " +
                            "is_polygon boolean, " +
                            "is_external_region boolean " +
                            ");");

            db.execSQL("CREATE INDEX notification_id_idx ON notification(id)");
        }

        if (oldVersion < 25) {
            // Builds a copy with the same columns, then moves the rows across and swaps it in; if
            // notification_tmp already exists, the CREATE is skipped and rows go into the existing
            // table.
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS notification_tmp" +
                            " (" +
                                "id INTEGER NOT NULL PRIMARY KEY, " +
                                "campaignid integer NOT NULL, " +
                                "geofence_id varchar, " +
                                "latitude real, " +
                                "longitude real, " +
                                "match_range integer, " +
                                "match_range_lat real, " +
                                "match_range_long real, " +
                                "offered boolean, " +
                                "delete_after_match boolean, " +
                                "opening_hours_mon integer, " +
                                "opening_hours_tue integer, " +
                                "opening_hours_wed integer, " +
                                "opening_hours_thu integer, " +
                                "opening_hours_fri integer, " +
                                "opening_hours_sat integer, " +
                                "opening_hours_sun integer, " +
                                "beacon_uuid varchar, " +
                                "beacon_major_id integer, " +
                                "beacon_minor_id integer, " +
                                "region_label varchar, " +
                                "is_polygon boolean," +
                                " is_external_region boolean " +
                            ");"
            );

            // Needs notification to exist with exactly these 23 columns in this order; a different
            // count makes the insert fail and a different order misplaces values.
            db.execSQL("INSERT INTO notification_tmp SELECT * FROM notification");
            // Dropping the old index frees its name for the index recreated on the renamed table.
            db.execSQL("DROP INDEX IF EXISTS notification_id_idx");
            db.execSQL("DROP TABLE IF EXISTS notification");
            // Renaming puts the copied rows under the original table name.
            db.execSQL("ALTER TABLE notification_tmp RENAME TO notification");
            db.execSQL("CREATE INDEX notification_id_idx ON notification(id)");
        }
    }
}
