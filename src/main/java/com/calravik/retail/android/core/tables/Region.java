/*
 * Typed table view using only what FlatTable supplies.
 */
package com.calravik.retail.android.core.tables;

import com.calravik.retail.android.core.buffers.FlatTable;

public final class Region extends FlatTable {

}
