/*
 * Wraps an Android Cursor with name-based column lookup and a row-mapping loop that builds a list
 * from every row and then closes the cursor. Each column name is bound to its position in the
 * array passed to the constructor, so that array must list the columns in the cursor's own order.
 */
package com.calravik.retail.android.storage;

import android.database.Cursor;

import com.calravik.retail.android.internal.bootstrap.PlotUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CursorReader {

    public final Map<String, Integer> columnIndices;
    public final Cursor cursor;

    public CursorReader(String[] columns, Cursor cursor) {
        PlotUtils.checkNotNull(columns);
        PlotUtils.checkNotNull(cursor);

        // A name repeated in columns keeps its last position.
        columnIndices = new HashMap<String, Integer>(columns.length);
        for (int i = 0; i < columns.length; i++) {
            columnIndices.put(columns[i], i);
        }

        this.cursor = cursor;
    }

    /**
     * An unknown column name throws IllegalArgumentException from getColumnIndex before the cursor
     * is read.
     */
    public double getDoubleOrDefault(String columnName, double defaultValue) {
        if (cursor.isNull(getColumnIndex(columnName))) {
            return defaultValue;
        } else {
            return cursor.getDouble(getColumnIndex(columnName));
        }
    }

    public final int getColumnIndex(String columnName) {
        Integer index = columnIndices.get(columnName);
        if (index == null) {
            throw new IllegalArgumentException("Unable to find column: " + columnName);
        } else {
            return index;
        }
    }

    /**
     * The cursor is closed on every exit, including a mapper exception, so a reader can be mapped
     * only once; a cursor with no rows yields an empty list.
     */
    public <T> ArrayList<T> mapRows(RowMapper<? extends T> mapper) {
        try {
            if (!cursor.moveToFirst()) {
                return new ArrayList<T>(0);
            }

            ArrayList<T> result = new ArrayList<T>();
            do {
                result.add(mapper.mapRow(this));
            } while (cursor.moveToNext());

            return result;
        } finally {
            cursor.close();
        }
    }

    public interface RowMapper<T> {
        T mapRow(CursorReader cr);
    }
}
