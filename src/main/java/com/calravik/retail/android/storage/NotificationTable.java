/*
 * Prepares inserts into the notification table and deletes its rows by campaign server id and
 * geofence id. One insert statement is compiled in the constructor for callers to bind and run.
 * bindNullableLong binds a long to any statement and writes 0 as SQL NULL.
 */
package com.calravik.retail.android.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;

public final class NotificationTable extends BaseTable {
  public final GeohashNotificationTable campaigns;
  public final CustomRegionFieldsTable triggers;
  public final SQLiteStatement insertStatement;
  public final TriggerPropertiesTable regions;
  
  public NotificationTable(
    final SQLiteDatabase database,
    final GeohashNotificationTable campaigns,
    final CustomRegionFieldsTable triggers,
    final TriggerPropertiesTable regions
  ) {
    super(database);
    this.campaigns = campaigns;
    this.triggers = triggers;
    // Compiled once per instance, with %s replaced by the table name. The 23 columns pair with 23
    // placeholders, so callers bind indexes 1 to 23 in the listed order: for example, 3 is
    // geofence_id and 18 is beacon_uuid.
    this.insertStatement = database.compileStatement(
      ("INSERT INTO %s(" +
        "id, " +
        "campaignid, " +
        "geofence_id, " +
        "latitude, " +
        "longitude, " +
        "match_range, " +
        "match_range_lat, " +
        "match_range_long, " +
        "offered, " +
        "delete_after_match, " +
        "opening_hours_mon, " +
        "opening_hours_tue, " +
        "opening_hours_wed, " +
        "opening_hours_thu, " +
        "opening_hours_fri, " +
        "opening_hours_sat, " +
        "opening_hours_sun, " +
        "beacon_uuid, " +
        "beacon_major_id, " +
        "beacon_minor_id, " +
        "region_label, " +
        "is_polygon, " +
        "is_external_region " +
        ")" +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
      ).replace("%s", TABLE_NAME));
    this.regions = regions;
  }
  
  @Override
  public String getTableName() {
    return TABLE_NAME;
  }
  
  /**
   * Each key is a pair of campaign server id and geofence id, and each pair needs both elements. A
   * row is deleted when its campaignid is the local id of a campaign with that server_id and its
   * geofence_id matches. An empty array deletes nothing.
   */
  public void deleteByCampaignKeys(final String[][] geofenceAndCampaignKeys) {
    if (geofenceAndCampaignKeys.length == 0) {
      return;
    }
  
    // Delete in batches of at most 20 keys
    if (geofenceAndCampaignKeys.length > 20) {
      int i = 0;
      while (i < geofenceAndCampaignKeys.length) {
        // For 45 keys the slices are 0-20, 20-40 and 40-45. Math.min keeps the last slice inside
        // the array, and each slice holds at most 20 keys, so the recursive call takes the direct
        // path below.
        final String[][] partitionedKeys = Arrays.copyOfRange(
          geofenceAndCampaignKeys,
          i,
          i + Math.min(20, geofenceAndCampaignKeys.length - i)
        );
        deleteByCampaignKeys(partitionedKeys);
        i += 20;
      }
      return;
    }
    
    final StringBuilder query = new StringBuilder();
    query.append("DELETE FROM ").append(TABLE_NAME).append(" WHERE ");
    ArrayList<String> args = new ArrayList<>(geofenceAndCampaignKeys.length * 2);
  
    for (int i = 0; i < geofenceAndCampaignKeys.length; i++) {
      final String[] geofenceAndCampaignKey = geofenceAndCampaignKeys[i];
      final String campaignServerID = geofenceAndCampaignKey[0];
      final String geofenceID = geofenceAndCampaignKey[1];
      // Each key adds one parenthesised clause, joined to the next by OR. Two keys bind, in order,
      // server id, geofence id, server id, geofence id.
      query.append("(campaignid IN (SELECT id FROM ").append("campaign")
        .append(" WHERE server_id=?) AND ")
        .append("geofence_id=?)");
      args.add(campaignServerID);
      args.add(geofenceID);
      if (i < geofenceAndCampaignKeys.length - 1) {
        query.append(" OR ");
      }
    }
  
    database.execSQL(query.toString(), args.toArray());
  }
  
  /**
   * Treats 0 as absent: binds SQL NULL for 0 and the number otherwise, so this method never writes
   * a literal 0.
   */
  public final void bindNullableLong(
    final SQLiteStatement statement,
    final int ix,
    final long value
  ) {
    if (value == 0) {
      statement.bindNull(ix);
    } else {
      statement.bindLong(ix, value);
    }
  }
  
  private static final String TABLE_NAME = "notification";
}
