/*
 * Appends segmentation ids, together with the time they were triggered, to
 * notification_segmentation_history. registerMigration is static and the constructor does not call
 * it. Callers must therefore register the table with the DatabaseHelper before the database is
 * opened and migrated.
 */
package com.calravik.retail.android.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class SegmentationHistoryStore {

    public final DatabaseHelper databaseHelper;

    public SegmentationHistoryStore(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    public static void registerMigration(DatabaseHelper databaseHelper) {
        DatabaseMigration migration = new CreateTableMigration("e0", "notification_segmentation_history",
                "CREATE TABLE IF NOT EXISTS notification_segmentation_history" +
                        " ( segmentation_id TEXT NOT NULL, timestamp INTEGER NOT NULL, PRIMARY KEY(segmentation_id, timestamp))",
                24);
        databaseHelper.addMigration(migration);
    }

    /**
     * Each id gets its own row with the shared timestamp. An id already stored with that same
     * timestamp violates the composite key, and db.insert returns -1 for it instead of throwing,
     * so the rest of the list is still written.
     */
    public void saveSegmentationHistory(List<String> segmentationIds, long triggeredTimeInSeconds) {
        SQLiteDatabase db = databaseHelper.getDatabase();
        for (String segmentationId : segmentationIds) {
            ContentValues values = new ContentValues();
            values.put("segmentation_id", segmentationId);
            values.put("timestamp", triggeredTimeInSeconds);
            db.insert("notification_segmentation_history", null, values);
        }
    }
}
