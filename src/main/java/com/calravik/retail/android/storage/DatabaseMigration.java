/*
 * Schema hooks: create tables on a new database, or upgrade them from an older version.
 */
package com.calravik.retail.android.storage;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseMigration {
  void onCreate(SQLiteDatabase db);
  void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
