/*
 * Wraps trigger_properties with a precompiled insert that binds notificationid, key and value in
 * that order. key is quoted because it is an SQLite keyword.
 */
package com.calravik.retail.android.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class TriggerPropertiesTable extends BaseTable {
    public SQLiteStatement insertStatement;

    public TriggerPropertiesTable(SQLiteDatabase database) {
        super(database);
        insertStatement = database.compileStatement(
                "INSERT INTO trigger_properties(notificationid, \"key\", value) " +
                        "VALUES (?, ?, ?)");
    }

    @Override
    public String getTableName() {
        return "trigger_properties";
    }
}
