/*
 * An empty interface with no methods, which BroadcastLockFactory implements.
 */
package com.calravik.retail.android.internal.util;

public interface LockFactory {
}
