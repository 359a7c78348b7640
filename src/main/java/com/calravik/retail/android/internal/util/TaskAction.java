package com.calravik.retail.android.internal.util;

/**
 * A call to make on a Play services API client once it is known to be available.
 */
public interface TaskAction<A, R> {
    R requestUpdates(A api);
}
