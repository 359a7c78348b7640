/*
 * Builds the three region-tracking tables that RegionNotificationStore reads and writes: entered,
 * has-to-leave and dwelling notifications. Each table is keyed by notification id and carries a
 * region type. onCreate drops and recreates all three. An upgrade from a version below 24 also
 * drops five older notification tables before calling onCreate; from version 24 onward an upgrade
 * changes nothing.
 */
package com.calravik.retail.android.storage;

import android.database.sqlite.SQLiteDatabase;

public class RegionTablesMigration implements DatabaseMigration {


    public RegionTablesMigration(RegionNotificationStore regionNotificationStore) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping first lets onUpgrade reuse this method on a database that already has these
        // tables, at the cost of their rows.
        db.execSQL("DROP TABLE IF EXISTS notification_entered;");
        db.execSQL("DROP TABLE IF EXISTS user_has_to_leave;");
        db.execSQL("DROP TABLE IF EXISTS notification_dwelling;");
        db.execSQL("CREATE TABLE notification_entered ( notification_id TEXT PRIMARY KEY NOT NULL, region_type INT NOT NULL);");
        db.execSQL("CREATE TABLE user_has_to_leave ( notification_id TEXT PRIMARY KEY NOT NULL, region_type INT NOT NULL);");
        // expires is declared TEXT, yet RegionNotificationStore reads it back with getLong as
        // epoch seconds.
        db.execSQL("CREATE TABLE notification_dwelling ( notification_id TEXT PRIMARY KEY NOT NULL, expires TEXT, region_type INT NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
        if (fromVersion < 24) {
            db.execSQL("DROP TABLE IF EXISTS notifications_timespans;");
            db.execSQL("DROP TABLE IF EXISTS notification_cooldown_groups;");
            db.execSQL("DROP TABLE IF EXISTS notification_segmentation_ids;");
            db.execSQL("DROP TABLE IF EXISTS notification_segmentation_history;");
            db.execSQL("DROP TABLE IF EXISTS notification_segmentation_properties;");
            onCreate(db);
        }
    }
}
