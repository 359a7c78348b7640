package com.calravik.retail.android.core.tables;

import com.calravik.retail.android.core.buffers.FlatTable;

public final class Header extends FlatTable {

    /**
     * Unsigned 32-bit value of field 4, or 0 when absent.
     */
    public long offset() {
        final int o = fieldOffset(4);
        // The mask keeps values above 2^31 positive. A raw -1 reads as 4294967295.
        return o != 0 ? this.buffer.getInt(o + this.vtableOffset) & 0xffffffffL : 0;
    }
}
