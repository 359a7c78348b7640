/*
 * Typed buffer reference with nothing beyond the ByteBufferRef base.
 */
package com.calravik.retail.android.core.tables;

import com.calravik.retail.android.core.buffers.ByteBufferRef;

public final class Segment extends ByteBufferRef {

}
