/*
 * Creates the locationhistory table for a fresh database, dropping any existing copy first. On
 * upgrade, only databases older than version 2 get the table rebuilt, which discards their stored
 * samples; newer databases keep the table as it is.
 */
package com.calravik.retail.android.storage;

import android.database.sqlite.SQLiteDatabase;

public class LocationHistoryMigration implements DatabaseMigration {

  public LocationHistoryMigration(LocationHistory locationHistory) {
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS locationhistory;");
    db.execSQL("CREATE TABLE locationhistory ( timestamp INTEGER, latitude REAL, longitude REAL," +
               " accuracy INTEGER);");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion < 2) {
      db.execSQL("DROP TABLE IF EXISTS locationhistory;");
      db.execSQL("CREATE TABLE locationhistory ( timestamp INTEGER, latitude REAL, longitude REAL," +
                 " accuracy INTEGER);");
    }
  }
}
