/*
 * Stores geohash rows (id, version, value) in SQLite, registering the table's creation as a
 * migration and inserting through one precompiled statement.
 */
package com.calravik.retail.android.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calravik.retail.android.core.tables.Rule;

public final class GeohashDao extends BaseTable {
    public static void registerTable(DatabaseHelper dbh) {
        dbh.migrations.add(new CreateTableMigration("q", "geohash",
                "CREATE TABLE IF NOT EXISTS geohash (id INTEGER NOT NULL PRIMARY KEY, version INTEGER NOT NULL, value varchar NOT NULL);\n",
                24));
    }

    public SQLiteStatement insertStatement;

    public GeohashDao(SQLiteDatabase db) {
        super(db);
        // Compiled once per DAO and rebound on each insert, so inserts must not overlap.
        insertStatement = db.compileStatement("INSERT INTO Geohash(id, version, value) VALUES (?, ?, ?)");
    }

    @Override
    public String getTableName() {
        return "geohash";
    }

    public long insert(Rule entry) {
        loadMaxId();
        // The id is maxId plus one after loadMaxId, e.g. 41 becomes 42, and is also the return
        // value.
        final long id = ++maxId;
        insertStatement.bindLong(1, id);
        // the version field may be absent from the entry, in which case it is 0
        final int versionOffset = entry.fieldOffset(6);
        insertStatement.bindLong(2, versionOffset != 0 ? entry.buffer.getLong(versionOffset + entry.vtableOffset) : 0L);
        // The value column takes entry.flags().
        insertStatement.bindString(3, entry.flags());
        insertStatement.execute();
        return id;
    }
}
