/*
 * Reads the most recent contextual page event from the contextual_page table as an optional
 * TimedEvent. The constructor registers this table's migration on the shared DatabaseHelper. The
 * store must therefore be created before the helper opens the database and runs its migrations, or
 * the table is not built. onCreate always drops and rebuilds the table, and upgrades from versions
 * below 29 do the same, so rows stored earlier are lost in those cases.
 */
package com.calravik.retail.android.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.core2.LogFilter;
import com.calravik.retail.android.model.TimedEvent;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;

import org.json.JSONException;

public final class ContextualPageStore implements LogFilter {

    public final DatabaseHelper databaseHelper;

    public ContextualPageStore(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        registerMigration(databaseHelper);
    }

    public static void registerMigration(DatabaseHelper databaseHelper) {

        DatabaseMigration migration = new DatabaseMigration() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Dropping first makes onCreate rebuild the table from scratch even when a table
                // by that name is already present.
                db.execSQL("DROP TABLE IF EXISTS contextual_page;");
                db.execSQL("CREATE TABLE IF NOT EXISTS contextual_page (data TEXT NOT NULL, region_type TEXT NOT NULL, timestamp INTEGER, notification_id TEXT, match_payload TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
                // Only databases older than version 29 are rebuilt. For example, an upgrade from
                // 28 drops and recreates the table empty, while one from 29 keeps the existing
                // rows.
                if (fromVersion < 29) {
                    db.execSQL("DROP TABLE IF EXISTS contextual_page;");
                    db.execSQL("CREATE TABLE IF NOT EXISTS contextual_page (data TEXT NOT NULL, region_type TEXT NOT NULL, timestamp INTEGER, notification_id TEXT, match_payload TEXT)");
                }
            }
        };

        databaseHelper.addMigration(migration);
    }

    public Option<TimedEvent> getLastContextualPage() {
        // Sorting by timestamp descending and taking one row yields the newest event. Rows with
        // equal timestamps have no defined order between them.
        String q = "SELECT data, region_type, timestamp, notification_id, match_payload FROM contextual_page order by timestamp desc  LIMIT 1";


        try (Cursor statusCursor = databaseHelper.getDatabase().rawQuery(q, null)) {
            if (statusCursor.moveToFirst()) {
                // Column indexes follow the SELECT order. match_payload is decoded from JSON into
                // a map, and a decoding failure is rethrown as a RuntimeException instead of
                // producing an empty result.
                return new SomeOption<>(new TimedEvent(
                        statusCursor.getString(0),
                        statusCursor.getString(1),
                        statusCursor.getLong(2),
                        statusCursor.getString(3),
                        BaseTable.decodeMap(statusCursor.getString(4)))
                );
            }
            // An empty table yields an empty option, not null.
            return EmptyOption.empty();
        } catch (JSONException e) {
            throw new RuntimeException("Marshalling error", e);
        }
    }
}
