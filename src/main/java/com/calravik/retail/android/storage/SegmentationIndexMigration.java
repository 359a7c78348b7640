/*
 * Keeps an index on segmentation_property.campaignid: built on a new database, and rebuilt on
 * upgrade only from versions below 24.
 */
package com.calravik.retail.android.storage;

import android.database.sqlite.SQLiteDatabase;

public final class SegmentationIndexMigration implements DatabaseMigration {
  @Override
  public void onCreate(SQLiteDatabase db) {
    // Dropping first lets CREATE INDEX succeed when the index already exists.
    db.execSQL("DROP INDEX IF EXISTS segmentation_property_campaign_idx");
    db.execSQL("CREATE INDEX segmentation_property_campaign_idx ON segmentation_property(campaignid)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    if (oldVersion < 24) {
      database.execSQL("DROP INDEX IF EXISTS segmentation_property_campaign_idx");
      database.execSQL("CREATE INDEX segmentation_property_campaign_idx ON segmentation_property(campaignid)");
    }
  }
}
