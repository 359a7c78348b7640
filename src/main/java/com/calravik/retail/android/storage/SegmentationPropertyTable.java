/*
 * Wraps the segmentation_property table with one insert statement compiled when the object is
 * built.
 */
package com.calravik.retail.android.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class SegmentationPropertyTable extends BaseTable {
  public static final String TAG = CampaignStore.class.getSimpleName();
  private static final String TABLE_NAME = "segmentation_property";
  public SQLiteStatement insertStatement;
  
  public SegmentationPropertyTable(SQLiteDatabase database) {
    super(database);
    // Bind indexes are 1 campaignid, 2 key, 3 value, 4 property_type, 5 operator, 6 interval and 7
    // occurrences. key is double-quoted so SQLite reads it as a column name.
    this.insertStatement = database.compileStatement(
      "insert into segmentation_property(" +
        "campaignid, \"key\", value, property_type, operator, interval, occurrences" +
        ") VALUES (" +
        "?, ?, ?, ?, ?, ?, ?" +
        ")"
    );
  }
  
  @Override
  public String getTableName() {
    return TABLE_NAME;
  }
}
