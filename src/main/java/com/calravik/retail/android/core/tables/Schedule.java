/*
 * Reads a table holding three vectors of nested tables, two boolean flags and a signed integer.
 * Indexed accessors either fill a caller-supplied object or allocate a new one and point it at
 * element j inside this same buffer. They return null when the vector's field is absent.
 */
package com.calravik.retail.android.core.tables;

import com.calravik.retail.android.core.buffers.FlatTable;

public final class Schedule extends FlatTable {

    public int rulesLength() {
        final int o = fieldOffset(10);
        return o != 0 ? vectorLength(o) : 0;
    }

    /**
     * Reads the vector at field 10, the one whose size rulesLength() returns.
     */
    public Header headers(final Header obj, final int j) {
        int o = fieldOffset(10);
        if (o == 0) {
            return null;
        }
        o = vectorData(o);
        // Element slots are 4 bytes apart, so j = 3 resolves the slot at data start + 12.
        obj.vtableOffset = indirect(o + (j * 4));
        obj.buffer = this.buffer;
        return obj;
    }

    public int beaconsLength() {
        final int o = fieldOffset(12);
        return o != 0 ? vectorLength(o) : 0;
    }

    public Beacon beacons(final Beacon obj, final int j) {
        int o = fieldOffset(12);
        if (o == 0) {
            return null;
        }
        o = vectorData(o);
        obj.vtableOffset = indirect(o + (j * 4));
        obj.buffer = this.buffer;
        return obj;
    }

    /**
     * Allocates a new Rule on every call; use the two-argument form to reuse one object across a
     * loop.
     */
    public Rule rules(final int j) {
        return rules(new Rule(), j);
    }

    public Rule rules(final Rule obj, final int j) {
        // Field 6 is the vector that nameLength() counts.
        int o = fieldOffset(6);
        if (o == 0) {
            return null;
        }
        o = vectorData(o);
        obj.vtableOffset = indirect(o + (j * 4));
        obj.buffer = this.buffer;
        return obj;
    }

    public boolean rollover() {
        final int o = fieldOffset(18);
        // Any nonzero stored byte reads as true; an absent field reads as false.
        return o != 0 && this.buffer.get(o + this.vtableOffset) != 0;
    }

    public boolean appId() {
        final int o = fieldOffset(4);
        return o != 0 && this.buffer.get(o + this.vtableOffset) != 0;
    }

    public int version() {
        final int o = fieldOffset(14);
        return o != 0 ? (int) this.buffer.getInt(o + this.vtableOffset) : -1;
    }

    public int nameLength() {
        final int o = fieldOffset(6);
        return o != 0 ? vectorLength(o) : 0;
    }

    /**
     * Allocates its Attribute before checking field 20, so even a call that returns null
     * allocates.
     */
    public Attribute attributes(final int j) {
        final Attribute obj = new Attribute();
        int o = fieldOffset(20);
        if (o == 0) {
            return null;
        }
        o = vectorData(o);
        obj.vtableOffset = indirect(o + (j * 4));
        obj.buffer = this.buffer;
        return obj;
    }
}
