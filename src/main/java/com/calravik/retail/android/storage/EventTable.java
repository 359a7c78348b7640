/*
 * Records events in the events table and caps how many location and error rows are kept. The
 * constructor registers a migration that creates the table with a unique index on id and an index
 * on type. insert writes one row per event, then trims that event's type if the type has a limit.
 */
package com.calravik.retail.android.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.Event;
import com.calravik.retail.android.core2.LogTarget;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public final class EventTable implements LogTarget {

    public final DatabaseHelper databaseHelper;
    /**
     * Maximum number of error rows kept after an error insert.
     */
    public final int errorLimit;
    /**
     * Maximum number of location rows kept after a location insert.
     */
    public final int limit;

    public EventTable(DatabaseHelper databaseHelper, int errorLimit, int locationLimit) {
        this.databaseHelper = databaseHelper;
        this.errorLimit = errorLimit;
        this.limit = locationLimit;

        databaseHelper.addMigration(new DatabaseMigration() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                final String dropDebugEventsSql = "DROP TABLE IF EXISTS events;";
                final String createDebugEventsSql = "CREATE TABLE events ( id TEXT,  type TEXT, date TEXT, extra TEXT )";
                final String createDebugEventsIndex = "CREATE UNIQUE INDEX IF NOT EXISTS events_remote_id_idx ON events(id)";
                final String createEventTypeIndex = "CREATE INDEX IF NOT EXISTS events_type_idx ON events(type)";

                db.execSQL(dropDebugEventsSql);
                db.execSQL(createDebugEventsSql);
                db.execSQL(createDebugEventsIndex);
                db.execSQL(createEventTypeIndex);
            }

            // There is no upgrade step: the table is only built when the database is first
            // created.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            }
        });
    }

    public void insert(Event event) {
        Map<String, String> extra = event.getExtra();
        if ("debuglog_entry".equals(event.getType()) && event.getExtra().containsKey("contents")) {
            Map<String, String> modified = new HashMap<>(extra);
            modified.put("contents", "(" + ((String) event.getExtra().get("contents")).length() + " chars)");
        }
        event.getType();
        // The pattern pads every field to a fixed width, so the date strings sort in time order,
        // which trimEvents relies on. The fixed locale keeps the text independent of the device
        // setting.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
        SQLiteDatabase db = databaseHelper.getDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("id", event.getId());
        contentValues.put("type", event.getType());
        contentValues.put("date", simpleDateFormat.format(event.getTime()));
        // An empty extra map is stored as NULL rather than as "{}".
        if (event.getExtra().isEmpty()) {
            contentValues.putNull("extra");
        } else {
            try {
                String encodedExtra = BaseTable.encodeMap(event.getExtra());
                contentValues.put("extra", encodedExtra);
            } catch (JSONException e) {
                throw new RuntimeException("Event marshalling error", e);
            }
        }
        // The unique index on id makes a duplicate id fail here, and SQLiteDatabase.insert reports
        // that by returning -1. Trimming still runs afterwards.
        db.insert("events", null, contentValues);

        if ("location".equals(event.getType())) {
            trimEvents("location", limit, db);
        }
        if ("error".equals(event.getType())) {
            trimEvents("error", errorLimit, db);
        }
    }

    /**
     * Deletes every row of the given type outside the maxRows newest by date. For example, with
     * maxRows 3 and five location rows, the two oldest are removed. The outer type filter leaves
     * other types untouched.
     */
    public final void trimEvents(String eventType, int maxRows, SQLiteDatabase db) {
        db.delete("events", "id NOT IN(SELECT id " +
                        "FROM events " +
                        "WHERE type = ? " +
                        "ORDER BY date DESC " +
                        "LIMIT ?" +
                        ") AND type = ?",
                new String[]{eventType, Integer.toString(maxRows), eventType});
    }
}
