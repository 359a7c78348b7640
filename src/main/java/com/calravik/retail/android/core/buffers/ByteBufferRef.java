/*
 * Mutable pair of a byte buffer and an integer offset into it.
 */
package com.calravik.retail.android.core.buffers;

import java.nio.ByteBuffer;

public class ByteBufferRef {

    public ByteBuffer buffer;
    public int offset;

}
