/*
 * Creates the index on trigger_properties(notificationid), for a new database and again when
 * upgrading from a version below 24. It drops any existing index first so the plain CREATE INDEX
 * does not fail.
 */
package com.calravik.retail.android.storage;

import android.database.sqlite.SQLiteDatabase;

public final class TriggerPropertiesIndexMigration implements DatabaseMigration {
    public TriggerPropertiesIndexMigration() {
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("DROP INDEX IF EXISTS trigger_properties_notification_idx");
        database.execSQL("CREATE INDEX trigger_properties_notification_idx ON trigger_properties(notificationid)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 24) {
            database.execSQL("DROP INDEX IF EXISTS trigger_properties_notification_idx");
            database.execSQL("CREATE INDEX trigger_properties_notification_idx ON trigger_properties(notificationid)");
        }
    }
}
