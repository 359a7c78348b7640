/*
 * Delivers a LocationPermission value to the given callback.
 */
package com.calravik.retail.android.executor;

import com.calravik.retail.android.internal.util.ValueCallback;

public interface PermissionObserver {
    void observePermission(ValueCallback<LocationPermission> callback);
}
