package com.calravik.retail.android.core.tables;

import com.calravik.retail.android.core.buffers.FlatTable;

public final class Rule extends FlatTable {

    public int conditionsLength() {
        final int o = __offset(10);
        return o != 0 ? __vector_len(o) : 0;
    }

    /**
     * Returns null if field 10 is absent. Otherwise it reuses obj. Entry j is 4*j bytes into the
     * vector.
     */
    public Campaign conditions(final Campaign obj, final int j) {
        int o = __offset(10);
        if (o == 0) {
            return null;
        }
        o = __vector(o);
        obj.vtableOffset = __indirect(o + (j * 4));
        obj.buffer = this.buffer;
        return obj;
    }

    public String flags() {
        final int o = __offset(4);
        // Null when the field is absent.
        return o != 0 ? __string(o + this.vtableOffset) : null;
    }
}
