/*
 * Loads every row of the geohash table as TimestampedString values, pairing each value with its
 * version, through the database exposed by DatabaseHelper.
 */
package com.calravik.retail.android.storage;

import android.database.Cursor;

import com.calravik.retail.android.model.TimestampedString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class GeohashReader {

    public final DatabaseHelper database;

    public GeohashReader(DatabaseHelper database) {
        this.database = database;
    }

    public Collection<TimestampedString> readGeohashes() {
        Cursor cursor = database.getDatabase().query("geohash",
                new String[]{"value", "version"}, null, null, null, null, null);

        try {
            // With no rows the immutable empty list is returned, so callers must not add to the
            // result.
            if (!cursor.moveToFirst()) {
                return Collections.emptyList();
            }

            ArrayList<TimestampedString> result = new ArrayList<TimestampedString>();
            do {
                // Indexes 0 and 1 follow the projection order value, version.
                result.add(new TimestampedString(cursor.getString(0), cursor.getLong(1)));
            } while (cursor.moveToNext());

            return result;
        } finally {
            cursor.close();
        }
    }
}
