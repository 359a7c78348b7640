/*
 * Keeps a record of sent notifications and geotriggers in two tables, notification_sent and
 * geotrigger_sent, each keyed by match_id. The constructor registers a migration that creates both
 * tables and carries older databases forward. Rows are read back through CursorReader with the
 * mapper classes, and the other methods update date_opened, trim or clear a table. Map-valued
 * columns such as trigger_properties and match_payload are stored as JSON text by encodeMap and
 * read back by decodeMap.
 */
package com.calravik.retail.android.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.optional.EmptyOption;
import com.calravik.retail.android.optional.Option;
import com.calravik.retail.android.optional.SomeOption;
import com.calravik.retail.android.core2.LogStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SentEventStore implements LogStatus {

    /**
     * The 16 columns read for a notification row, matching the current notification_sent schema
     * and passed to CursorReader with the cursor.
     */
    public static final String[] NOTIFICATION_COLUMNS = {
            "campaign_id", "region_id", "match_id", "message", "data", "geofence_latitude",
            "geofence_longitude", "match_range", "handler_type", "region_type", "trigger",
            "dwelling_minutes", "trigger_properties", "date_sent", "date_opened", "match_payload"};

    /**
     * The geotrigger counterpart has 15 names: name replaces message, and there is no
     * handler_type.
     */
    public static final String[] GEOTRIGGER_COLUMNS = {
            "campaign_id", "region_id", "match_id", "name", "data", "geofence_latitude", "geofence_longitude", "match_range",
            "region_type", "trigger", "dwelling_minutes", "trigger_properties", "date_sent", "date_opened", "match_payload"
    };

    /**
     * The notification columns present before version 26, that is, the current list without
     * trigger_properties and match_payload. The version 26 upgrade copies only these.
     */
    public static final String[] LEGACY_NOTIFICATION_COLUMNS = {
            "campaign_id", "region_id", "match_id", "message", "data", "geofence_latitude",
            "geofence_longitude", "match_range", "handler_type", "region_type", "trigger",
            "dwelling_minutes", "date_sent", "date_opened"
    };

    /**
     * The geotrigger counterpart of the legacy list, also without trigger_properties and
     * match_payload.
     */
    public static final String[] LEGACY_GEOTRIGGER_COLUMNS = {
            "campaign_id", "region_id", "match_id", "name", "data", "geofence_latitude",
            "geofence_longitude", "match_range", "region_type", "trigger", "dwelling_minutes", "date_sent", "date_opened"
    };

    public final DatabaseHelper databaseHelper;

    public SentEventStore(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
        databaseHelper.addMigration(new DatabaseMigration() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                final String createSentNotificationsTableSql = "CREATE TABLE notification_sent(" +
                        "match_id TEXT PRIMARY KEY, campaign_id TEXT NOT NULL, region_id TEXT," +
                        " message TEXT NOT NULL, data TEXT NOT NULL, geofence_latitude DOUBLE," +
                        " geofence_longitude DOUBLE, match_range INTEGER, handler_type" +
                        " TEXT NOT NULL, region_type TEXT NOT NULL, trigger TEXT NOT NULL," +
                        " dwelling_minutes INT NOT NULL, trigger_properties TEXT, date_sent INTEGER" +
                        " NOT NULL, date_opened INTEGER, match_payload TEXT)";
                final String createSentGeotriggersTableSql = "CREATE TABLE geotrigger_sent(" +
                        "match_id TEXT PRIMARY KEY, campaign_id TEXT NOT NULL, region_id TEXT, name TEXT NOT NULL," +
                        " data TEXT NOT NULL, geofence_latitude DOUBLE, geofence_longitude DOUBLE, match_range INTEGER," +
                        " region_type TEXT NOT NULL, trigger TEXT NOT NULL, dwelling_minutes INT NOT NULL," +
                        " trigger_properties TEXT, date_sent INTEGER NOT NULL, date_opened INTEGER NULL, match_payload TEXT )";
                // Dropping first lets the plain CREATE TABLE statements run even when tables are
                // left over.
                db.execSQL("DROP TABLE IF EXISTS notification_sent;");
                db.execSQL("DROP TABLE IF EXISTS geotrigger_sent;");
                db.execSQL(createSentNotificationsTableSql);
                db.execSQL(createSentGeotriggersTableSql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Below version 17, both tables are rebuilt empty and earlier rows are lost. An
                // upgrade from 10 runs this block and then the version 26 block, which copies from
                // the freshly emptied tables. An upgrade from 20 runs only the version 26 block.
                if (oldVersion < 17) {
                    final String createSentNotificationsTableSql = "CREATE TABLE notification_sent(" +
                            "match_id TEXT PRIMARY KEY, campaign_id TEXT NOT NULL, region_id TEXT," +
                            " message TEXT NOT NULL, data TEXT NOT NULL, geofence_latitude DOUBLE," +
                            " geofence_longitude DOUBLE, match_range INTEGER, handler_type" +
                            " TEXT NOT NULL, region_type TEXT NOT NULL, trigger TEXT NOT NULL," +
                            " dwelling_minutes INT NOT NULL, trigger_properties TEXT, date_sent INTEGER" +
                            " NOT NULL, date_opened INTEGER, match_payload TEXT)";
                    final String createSentGeotriggersTableSql = "CREATE TABLE geotrigger_sent(" +
                            "match_id TEXT PRIMARY KEY, campaign_id TEXT NOT NULL, region_id TEXT, name TEXT NOT NULL," +
                            " data TEXT NOT NULL, geofence_latitude DOUBLE, geofence_longitude DOUBLE, match_range INTEGER," +
                            " region_type TEXT NOT NULL, trigger TEXT NOT NULL, dwelling_minutes INT NOT NULL," +
                            " trigger_properties TEXT, date_sent INTEGER NOT NULL, date_opened INTEGER NULL, match_payload TEXT )";
                    db.execSQL("DROP TABLE IF EXISTS notification_sent;");
                    db.execSQL("DROP TABLE IF EXISTS geotrigger_sent;");
                    db.execSQL(createSentNotificationsTableSql);
                    db.execSQL(createSentGeotriggersTableSql);
                }
                // Rebuilds each table in place: create a temporary table with the new schema, copy
                // the legacy columns, drop the old table, then rename the copy. The drop must come
                // after the copy or rows are lost, and before the rename because the name is still
                // taken. Copied rows get NULL in trigger_properties and match_payload.
                if (oldVersion < 26) {
                    final String tmpTable = "geotrigger_sent_tmp";
                    final String createTableSql = "CREATE TABLE " + tmpTable + "(" +
                            "match_id TEXT PRIMARY KEY, campaign_id TEXT NOT NULL, region_id TEXT," +
                            " name TEXT NOT NULL," +
                            " data TEXT NOT NULL, geofence_latitude DOUBLE, geofence_longitude DOUBLE, match_range INTEGER," +
                            " region_type TEXT NOT NULL, trigger TEXT NOT NULL, dwelling_minutes INT NOT NULL," +
                            " trigger_properties TEXT, date_sent INTEGER NOT NULL, date_opened INTEGER NULL," +
                            "match_payload TEXT )";
                    db.execSQL(createTableSql);
                    // TextUtils.join yields "campaign_id, region_id, ...". The same text serves as
                    // both the insert list and the select list, so the columns pair up by
                    // position.
                    final String columnsSql = TextUtils.join(", ", LEGACY_GEOTRIGGER_COLUMNS);
                    String sql = "INSERT INTO " + tmpTable + "( " + columnsSql + " ) " +
                            "SELECT " + columnsSql + " FROM " + "geotrigger_sent";
                    db.execSQL(sql);

                    db.execSQL("DROP TABLE IF EXISTS geotrigger_sent");
                    db.execSQL("ALTER TABLE " + tmpTable + " RENAME TO geotrigger_sent");


                    final String notificationTmpTable = "notification_sent_tmp";
                    final String createNotificationTableSql = "CREATE TABLE " + notificationTmpTable + "(" +
                            "match_id TEXT PRIMARY KEY, campaign_id TEXT NOT NULL, region_id TEXT," +
                            " message TEXT NOT NULL, data TEXT NOT NULL, geofence_latitude DOUBLE," +
                            " geofence_longitude DOUBLE, match_range INTEGER, handler_type" +
                            " TEXT NOT NULL, region_type TEXT NOT NULL, trigger TEXT NOT NULL," +
                            " dwelling_minutes INT NOT NULL, trigger_properties TEXT, date_sent INTEGER" +
                            " NOT NULL, date_opened INTEGER," +
                            "match_payload TEXT)";
                    db.execSQL(createNotificationTableSql);
                    final String notificationColumnsSql = TextUtils.join(", ", LEGACY_NOTIFICATION_COLUMNS);
                    final String notificationSqlYo = "INSERT INTO " + notificationTmpTable + "( " + notificationColumnsSql + ") " +
                            "SELECT " + notificationColumnsSql + " FROM " + "notification_sent";
                    db.execSQL(notificationSqlYo);

                    db.execSQL("DROP TABLE IF EXISTS notification_sent");
                    db.execSQL("ALTER TABLE " + notificationTmpTable + " RENAME TO notification_sent");
                }
            }
        });
    }

    /**
     * An empty map is stored as the empty string, not "{}", and decodeMap turns that back into an
     * empty map.
     */
    public static String encodeMap(Map<String, String> map) {
        if (map.isEmpty()) {
            return "";
        } else {
            return new JSONObject(map).toString();
        }
    }

    /**
     * Never throws on bad input: NULL, empty text and text that is not a JSON object all yield
     * Collections.emptyMap, which is immutable, unlike the HashMap returned on success.
     */
    public static Map decodeMap(String encoded) {
        // Rows migrated from older schemas may hold NULL here
        if (encoded == null || encoded.isEmpty()) {
            return Collections.emptyMap();
        } else {
            try {
                Map<String, String> map = new HashMap<>();
                JSONObject jsonObject = new JSONObject(encoded);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.getString(key);
                    map.put(key, value);
                }
                return map;
            } catch (JSONException e) {
                return Collections.emptyMap();
            }
        }
    }

    /**
     * Keeps the 100 rows with the newest date_sent and deletes the rest; with 130 rows, the 30
     * oldest go. The table name is spliced into the SQL, so it must be one of the store's table
     * names.
     */
    public final void trimTable(SQLiteDatabase db, String table) {
        db.delete(table,
                "match_id NOT IN (SELECT match_id FROM " + table + " ORDER BY date_sent DESC LIMIT 100)"
                , null); //LATEST 100 entries
    }

    /**
     * Sets date_opened on the row of the named table whose match_id equals id. An unknown id
     * updates no rows.
     */
    public final void updateDateOpened(String table, String id, long date) {
        SQLiteDatabase db = databaseHelper.getDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("date_opened", date);
            db.update(table, contentValues, "match_id = ?", new String[]{id});
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    public final void clearTable(String table) {
        SQLiteDatabase db = databaseHelper.getDatabase();
        try {
            // Removes all rows but keeps the table. A failure surfaces as an unchecked
            // RuntimeException wrapping the cause.
            db.execSQL("DELETE FROM " + table);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * match_id is the primary key, so the query yields at most one row. The result is empty when
     * nothing was recorded under messageId.
     */
    public Option<SentNotification> getSentNotification(String messageId) {
        SQLiteDatabase db = databaseHelper.getDatabase();
        Cursor cursor = db.query("notification_sent", NOTIFICATION_COLUMNS, "match_id = ?", new String[]{messageId}, null, null, null);
        try {
            ArrayList<SentNotification> notifications = new CursorReader(NOTIFICATION_COLUMNS, cursor).mapRows(new SentNotificationMapper());
            if (notifications.isEmpty()) {
                return EmptyOption.empty();
            } else {
                return new SomeOption<>(notifications.get(0));
            }
        } finally {
            // The cursor is closed here even when mapping throws.
            cursor.close();
        }
    }

    /**
     * Builds a SentNotification from the current cursor row. Each column index is looked up by
     * name, so the order of the column array does not matter.
     */
    public static class SentNotificationMapper implements CursorReader.RowMapper {
        @Override
        public Object mapRow(CursorReader reader) {
            String campaignId = reader.cursor.getString(reader.getColumnIndex("campaign_id"));
            String regionId = reader.cursor.getString(reader.getColumnIndex("region_id"));
            String messageId = reader.cursor.getString(reader.getColumnIndex("match_id"));
            String message = reader.cursor.getString(reader.getColumnIndex("message"));
            String payload = reader.cursor.getString(reader.getColumnIndex("data"));
            // NaN is passed as the fallback because the coordinate columns are nullable in the
            // schema.
            double lat = reader.getDoubleOrDefault("geofence_latitude", Double.NaN);
            double lng = reader.getDoubleOrDefault("geofence_longitude", Double.NaN);
            int range = reader.cursor.getInt(reader.getColumnIndex("match_range"));
            String handlerType = reader.cursor.getString(reader.getColumnIndex("handler_type"));
            String regionType = reader.cursor.getString(reader.getColumnIndex("region_type"));
            String trigger = reader.cursor.getString(reader.getColumnIndex("trigger"));
            int dwellingMinutes = reader.cursor.getInt(reader.getColumnIndex("dwelling_minutes"));
            // decodeMap turns a NULL or malformed value into an empty map instead of failing the
            // whole row.
            Map<String, String> properties = decodeMap(reader.cursor.getString(reader.getColumnIndex("trigger_properties")));
            long dateSent = reader.cursor.getLong(reader.getColumnIndex("date_sent"));
            // A NULL date_opened becomes -1; otherwise the stored value is returned.
            long dateOpened = reader.cursor.isNull(reader.getColumnIndex("date_opened")) ? -1 : reader.cursor.getLong(reader.getColumnIndex("date_opened"));
            Map<String, String> matchPayload = decodeMap(reader.cursor.getString(reader.getColumnIndex("match_payload")));

            return new SentNotification(
                    campaignId, regionId, messageId, message, payload,
                    lat, lng, range, handlerType, regionType, trigger, dwellingMinutes,
                    properties, dateSent, dateOpened, matchPayload);
        }
    }

    /**
     * The geotrigger counterpart of SentNotificationMapper. The constructor arguments are
     * positional, and here trigger properties come before dwelling minutes, the reverse of the
     * notification mapper, so changes to either constructor must keep each call in step.
     */
    public static class SentGeotriggerMapper implements CursorReader.RowMapper {
        @Override
        public Object mapRow(CursorReader reader) {
            return new SentGeotrigger(reader.cursor.getString(reader.getColumnIndex("campaign_id")),
                    reader.cursor.getString(reader.getColumnIndex("region_id")),
                    reader.cursor.getString(reader.getColumnIndex("match_id")),
                    reader.cursor.getString(reader.getColumnIndex("name")),
                    reader.cursor.getString(reader.getColumnIndex("data")),
                    reader.getDoubleOrDefault("geofence_latitude", Double.NaN),
                    reader.getDoubleOrDefault("geofence_longitude", Double.NaN),
                    reader.cursor.getInt(reader.getColumnIndex("match_range")),
                    reader.cursor.getString(reader.getColumnIndex("region_type")),
                    reader.cursor.getString(reader.getColumnIndex("trigger")),
                    decodeMap(reader.cursor.getString(reader.getColumnIndex("trigger_properties"))),
                    reader.cursor.getInt(reader.getColumnIndex("dwelling_minutes")),
                    reader.cursor.getLong(reader.getColumnIndex("date_sent")),
                    reader.cursor.isNull(reader.getColumnIndex("date_opened")) ? -1 : reader.cursor.getLong(reader.getColumnIndex("date_opened")),
                    decodeMap(reader.cursor.getString(reader.getColumnIndex("match_payload"))));
        }
    }
}
