/*
 * Reads two strings, a vector length and two 32-bit integers from one table, each with a default
 * when its field is absent.
 */
package com.calravik.retail.android.core.tables;

import com.calravik.retail.android.core.buffers.FlatTable;

public final class Campaign extends FlatTable {

    public String title() {
        final int o = fieldOffset(10);
        return o != 0 ? getString(o + this.vtableOffset) : null;
    }

    public int startOffset() {
        final int o = fieldOffset(24);
        // Gives the element count of the vector at field 24, and 0 when that field is absent.
        return o != 0 ? vectorLength(o) : 0;
    }

    public String severity() {
        final int o = fieldOffset(6);
        return o != 0 ? getString(o + this.vtableOffset) : null;
    }

    public int publish() {
        final int o = fieldOffset(18);
        return o != 0 ? (int) this.buffer.getInt(o + this.vtableOffset) : -1;
    }

    public long timestamp() {
        final int o = fieldOffset(4);
        // The mask reads the int as unsigned, so stored bits 0xFFFFFFFF give 4294967295 rather
        // than -1.
        return o != 0 ? this.buffer.getInt(o + this.vtableOffset) & 0xffffffffL : 0;
    }
}
