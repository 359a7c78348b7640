/*
 * Builds the index on custom_region_fields(notificationid), both for a new database and when
 * upgrading from a version below 24.
 */
package com.calravik.retail.android.storage;

import android.database.sqlite.SQLiteDatabase;

public final class CustomRegionFieldsIndexMigration implements DatabaseMigration {
    public CustomRegionFieldsIndexMigration() {
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The CREATE INDEX has no IF NOT EXISTS, so dropping first keeps it from failing when the
        // index already exists.
        database.execSQL("DROP INDEX IF EXISTS custom_region_fields_notification_idx");
        database.execSQL("CREATE INDEX custom_region_fields_notification_idx ON custom_region_fields(notificationid)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 24) {
            database.execSQL("DROP INDEX IF EXISTS custom_region_fields_notification_idx");
            database.execSQL("CREATE INDEX custom_region_fields_notification_idx ON custom_region_fields(notificationid)");
        }
    }
}
