/*
 * Writes notification status rows to the notification_status table and turns query rows back into
 * NotificationStatus objects. The constructor registers the table's migration on the shared
 * DatabaseHelper. onCreate always drops and recreates the table, and upgrades from versions below
 * 24 do the same. insertStatus writes one row from fourteen values, bound by position. fromCursor
 * expects a cursor whose columns come in the same fourteen-column order as that insert, so the two
 * must change together.
 */
package com.calravik.retail.android.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.core2.LogHandler;
import com.calravik.retail.android.model.NotificationStatus;
import com.calravik.retail.android.model.RegionType;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.SomeOption;

public final class NotificationStatusStore implements LogHandler {

    public final DatabaseHelper databaseHelper;

    public NotificationStatusStore(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        registerMigration(databaseHelper);
    }

    public static void registerMigration(DatabaseHelper databaseHelper) {
        DatabaseMigration migration = new DatabaseMigration() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The primary key spans id and is_latest_match_run. The same id may therefore
                // appear once for each match-run value, but never twice with the same value.
                db.execSQL("DROP TABLE IF EXISTS notification_status;");
                db.execSQL("CREATE TABLE IF NOT EXISTS notification_status" +
                                "(id TEXT NOT NULL, geofence_name TEXT NOT NULL, distance INTEGER NOT NULL, type TEXT NOT NULL, message TEXT , region_id TEXT NOT NULL, " +
                                "campaign_id TEXT NOT NULL, experiment_id TEXT, trigger_type TEXT , reason TEXT," +
                                "is_latest_match_run INTEGER NOT NULL,match_range INTEGER NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL, PRIMARY KEY (id, is_latest_match_run) ) "
                );
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
                // Upgrades from version 24 or later leave the table and its rows untouched. For
                // example, going from 23 to 30 rebuilds the table empty.
                if (fromVersion < 24) {
                    db.execSQL("DROP TABLE IF EXISTS notification_status;");
                    db.execSQL("CREATE TABLE IF NOT EXISTS notification_status" +
                                    "(id TEXT NOT NULL, geofence_name TEXT NOT NULL, distance INTEGER NOT NULL, type TEXT NOT NULL, message TEXT , region_id TEXT NOT NULL, " +
                                    "campaign_id TEXT NOT NULL, experiment_id TEXT, trigger_type TEXT , reason TEXT," +
                                    "is_latest_match_run INTEGER NOT NULL,match_range INTEGER NOT NULL, latitude TEXT NOT NULL, longitude TEXT NOT NULL, PRIMARY KEY (id, is_latest_match_run) ) "
                    );
                }
            }
        };

        databaseHelper.addMigration(migration);
    }

    public void insertStatus(NotificationStatus notificationStatus) {
        try {
            // Values bind positionally in the listed column order. The optional region id and
            // match range are unwrapped with orElse(null). Latitude and longitude are stored as
            // their toString forms, and the region type is stored as its name.
            databaseHelper.getDatabase().execSQL("INSERT INTO notification_status " +
                            "(id, geofence_name, distance, type, message, region_id, campaign_id, experiment_id, trigger_type, reason, is_latest_match_run," +
                            " match_range, latitude, longitude) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            notificationStatus.id, notificationStatus.geofenceName, notificationStatus.distance, notificationStatus.regionType.name, notificationStatus.message, notificationStatus.regionId.orElse(null), notificationStatus.campaignId, notificationStatus.experimentId,
                            notificationStatus.triggerType, notificationStatus.reason, notificationStatus.matchRun, notificationStatus.matchRange.orElse(null), notificationStatus.latitude.toString(), notificationStatus.longitude.toString()});

        } catch (SQLiteConstraintException e) {
            // If there is already a decision for that notification, we ignore and keep the first one here.
        }
    }

    /**
     * Indexes 0 to 13 must match the insert's column order. The region type is looked up again
     * from its stored name. region_id and match_range are checked with isNull first, so a SQL NULL
     * becomes an empty option, whereas getInt alone would have returned 0 for a missing match
     * range.
     */
    public final NotificationStatus fromCursor(Cursor statusCursor) {
        return new NotificationStatus(
                statusCursor.getString(0),
                statusCursor.getString(1),
                statusCursor.getInt(2),
                RegionType.fromName(statusCursor.getString(3)),
                statusCursor.getString(4),
                statusCursor.isNull(5) ? EmptyOption.<String>empty() : new SomeOption<String>(statusCursor.getString(5)),
                statusCursor.getString(6),
                statusCursor.getString(7),
                statusCursor.getString(8),
                statusCursor.getString(9),
                statusCursor.getInt(10),
                statusCursor.isNull(11) ? EmptyOption.<Integer>empty() : new SomeOption<Integer>(statusCursor.getInt(11)),
                statusCursor.getString(12),
                statusCursor.getString(13)

        );
    }
}
