/*
 * Wraps custom_region_fields with a precompiled insert that binds notificationid, key and value in
 * that order. The table must exist when the constructor compiles the statement.
 */
package com.calravik.retail.android.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class CustomRegionFieldsTable extends BaseTable {
    public SQLiteStatement insertStatement;

    public CustomRegionFieldsTable(SQLiteDatabase database) {
        super(database);
        insertStatement = database.compileStatement(
                "INSERT INTO custom_region_fields(notificationid, \"key\", value) " +
                        "VALUES (?, ?, ?)");
    }

    @Override
    public String getTableName() {
        return "custom_region_fields";
    }
}
