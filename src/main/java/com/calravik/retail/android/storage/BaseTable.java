/*
 * Base for SQLite table wrappers: subclasses supply only a table name, which loadMaxId and
 * deleteIds splice into their SQL. The static helpers turn a string map into JSON object text and
 * back.
 */
package com.calravik.retail.android.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.bootstrap.PlotUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database table helpers.
 */
public abstract class BaseTable {
    public final SQLiteDatabase database;
    public long maxId = 0;
    /**
     * loadMaxId queries only while this is true and clears it after one load. Later calls reuse
     * maxId until something sets this back to true.
     */
    public boolean needsMaxIdLoad = true;

    public BaseTable(SQLiteDatabase database) {
        this.database = database;
    }

    public static String encodeMap(Map<String, String> map) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            jsonObject.put(entry.getKey(), entry.getValue());
        }
        return jsonObject.toString();
    }

    /**
     * Malformed text raises JSONException rather than producing an empty map.
     */
    public static Map<String, String> decodeMap(String encoded) throws JSONException {
        Map<String, String> map = new HashMap<>();
        JSONObject jsonObject = new JSONObject(encoded);
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = jsonObject.getString(key);
            map.put(key, value);
        }
        return map;
    }

    public abstract String getTableName();

    public void loadMaxId() {
        if (needsMaxIdLoad) {
            String query = "SELECT MAX(id) from " + getTableName();
            Cursor cursor = database.rawQuery(query, null);
            try {
                maxId = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
            needsMaxIdLoad = false;
        }
    }

    // Deletes in batches of at most 50 ids per statement.
    public void deleteIds(String... idsToClear) {
        if (idsToClear.length == 0) {
            return;
        }
        // For 120 ids, the recursive call takes ids 50–119 and deletes 100–119, then 50–99. This
        // call then deletes 0–49, so three statements run, each with at most 50 bound ids.
        if (idsToClear.length > 50) {
            deleteIds(Arrays.copyOfRange(idsToClear, 50, idsToClear.length));
            idsToClear = Arrays.copyOfRange(idsToClear, 0, 50);
        }

        String table = getTableName();
        String placeHolders = PlotUtils.buildPlaceholders(Math.min(idsToClear.length, 50));
        database.execSQL("DELETE FROM " + table + " WHERE id IN (" + placeHolders + ")", idsToClear);
    }
}
