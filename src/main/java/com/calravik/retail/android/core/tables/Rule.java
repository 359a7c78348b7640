/*
 * Reads a string field and a vector of nested Campaign tables from one table.
 */
package com.calravik.retail.android.core.tables;

import com.calravik.retail.android.core.buffers.FlatTable;

public final class Rule extends FlatTable {

    public int conditionsLength() {
        final int o = fieldOffset(10);
        return o != 0 ? vectorLength(o) : 0;
    }

    /**
     * Repoints the passed object at element j of the vector at field 10 and shares this buffer, so
     * j must stay below conditionsLength(); returns null if the field is absent.
     */
    public Campaign conditions(final Campaign obj, final int j) {
        int o = fieldOffset(10);
        if (o == 0) {
            return null;
        }
        o = vectorData(o);
        obj.vtableOffset = indirect(o + (j * 4));
        obj.buffer = this.buffer;
        return obj;
    }

    public String flags() {
        final int o = fieldOffset(4);
        return o != 0 ? getString(o + this.vtableOffset) : null;
    }
}
