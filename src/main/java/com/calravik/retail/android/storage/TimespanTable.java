/*
 * Wraps the timespan table, which holds start and end timestamps per campaign id, with a
 * precompiled insert. registerMigrations adds two migrations to the helper: one creates the table
 * and the other creates its campaignid index.
 */
package com.calravik.retail.android.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class TimespanTable extends BaseTable {
    public SQLiteStatement insertStatement;

    public TimespanTable(SQLiteDatabase database) {
        super(database);
        insertStatement = database.compileStatement(
                "INSERT INTO timespan(campaignid, \"startTimestamp\", \"endTimestamp\") " +
                        "VALUES (?, ?, ?)");
    }

    public static void registerMigrations(DatabaseHelper helper) {
        // The foreign key cascades deletion of a campaign row to its timespans only while SQLite
        // foreign key enforcement is on for the connection.
        DatabaseMigration migration = new CreateTableMigration("g0", "timespan",
                "CREATE TABLE IF NOT EXISTS timespan (campaignid integer(6) NOT NULL," +
                        " \"startTimestamp\" integer(12), \"endTimestamp\" integer(12), FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)", 24);
        helper.migrations.add(migration);
        // Added after the table migration. Dropping the table on an upgrade from below 24 also
        // drops its index, and this migration then recreates it; dropping first keeps the plain
        // CREATE INDEX from failing.
        DatabaseMigration indexMigration = new DatabaseMigration() {
            @Override
            public void onCreate(SQLiteDatabase database) {
                database.execSQL("DROP INDEX IF EXISTS timespan_campaign_idx");
                database.execSQL("CREATE INDEX timespan_campaign_idx ON timespan(campaignid)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                if (oldVersion < 24) {
                    database.execSQL("DROP INDEX IF EXISTS timespan_campaign_idx");
                    database.execSQL("CREATE INDEX timespan_campaign_idx ON timespan(campaignid)");
                }
            }
        };
        helper.migrations.add(indexMigration);
    }

    @Override
    public String getTableName() {
        return "timespan";
    }
}
