/*
 * Declares an empty interface with no methods to implement.
 */
package com.calravik.retail.android.internal.util;

public interface LogSink {
}
