/*
 * Wraps the cooldown_group table, keyed by id, with a precompiled insert and a migration that
 * creates the table.
 */
package com.calravik.retail.android.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class CooldownGroupTable extends BaseTable {
    public final SQLiteStatement insertStatement;

    public CooldownGroupTable(SQLiteDatabase database) {
        super(database);
        // Compiling prepares the insert against the current schema, so the table must exist before
        // this constructor runs.
        insertStatement = database.compileStatement(
                "INSERT INTO cooldown_group(id, value) VALUES (?, ?)");
    }

    public static void registerMigrations(DatabaseHelper helper) {
        // With version 24, an upgrade from any version below 24 drops and recreates the table and
        // discards its rows.
        DatabaseMigration migration = new CreateTableMigration("h", "cooldown_group",
                "CREATE TABLE IF NOT EXISTS cooldown_group (" +
                        "id varchar(32) NOT NULL, value integer(10) NOT NULL, " +
                        "PRIMARY KEY (id))", 24);
        helper.migrations.add(migration);
    }

    @Override
    public String getTableName() {
        return "cooldown_group";
    }
}
