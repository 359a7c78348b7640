/*
 * Drops a table and runs its create statement, both on a new database and on upgrades from below
 * the given version.
 */
package com.calravik.retail.android.storage;

import android.database.sqlite.SQLiteDatabase;

public final class CreateTableMigration implements DatabaseMigration {
    public final String migrationName;
    public final String tableName;
    public final String createSql;
    public final int version;

    public CreateTableMigration(String migrationName, String tableName, String createSql, int version) {
        this.migrationName = migrationName;
        this.tableName = tableName;
        this.createSql = createSql;
        this.version = version;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + tableName + ";");
        database.execSQL(createSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // With version 24, an upgrade from 23 rebuilds the table and loses its rows; from 24
        // onward nothing changes.
        if (oldVersion < version) {
            onCreate(database);
        }
    }
}
