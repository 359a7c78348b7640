/*
 * Holds the schema and a precompiled twelve-column insert for the campaign table. The static
 * registerMigration adds the table's migration to a DatabaseHelper. The constructor compiles the
 * insert against the database it receives and keeps the two other tables it is given. The insert
 * can only be compiled once the campaign table exists, so the migration must already have run on
 * that database.
 */
package com.calravik.retail.android.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class CampaignStore extends BaseTable {


    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    private static final String TABLE_NAME = "campaign";
    public final TimespanTable payloadSerializer;
    public final SegmentationPropertyTable campaignFactory;
    public final SQLiteStatement insertStatement;

    public CampaignStore(SQLiteDatabase database, SegmentationPropertyTable segPropFactory, TimespanTable timespanPayloadSerializer) {
        super(database);
        // Compiled once per store, so each later insert binds its twelve placeholders in the
        // column order listed here without parsing the SQL again. SQLite refuses to prepare an
        // insert into a table that does not exist yet.
        insertStatement = database.compileStatement("INSERT INTO campaign(" +
                "id, " +
                " server_id, " +
                " message, " +
                " handler_type, " +
                " data, " +
                " trigger_on_exit, " +
                " dwelling_minutes, " +
                " experiment_id, " +
                " experiment_message_id, " +
                " campaign_start_timestamp, " +
                " campaign_end_timestamp, " +
                " ignore_app_cooldown) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        this.payloadSerializer = timespanPayloadSerializer;
        this.campaignFactory = segPropFactory;

    }

    public static void registerMigration(DatabaseHelper databaseHelper) {

        // id is the integer primary key and server_id is the only other NOT NULL column, so a row
        // may leave every remaining column null.
        DatabaseMigration migration = new CreateTableMigration("d", TABLE_NAME,
                "CREATE TABLE IF NOT EXISTS campaign (id INTEGER NOT NULL PRIMARY KEY, server_id varchar(32) NOT NULL , message varchar(255), handler_type integer(1), data" +
                        " varchar(255), trigger_on_exit boolean, dwelling_minutes integer(5), " +
                        "experiment_id varchar(32), experiment_message_id integer(1), campaign_start_timestamp " +
                        "timestamp, campaign_end_timestamp timestamp, ignore_app_cooldown integer(1));",
                24);

        databaseHelper.addMigration(migration);
    }

}
