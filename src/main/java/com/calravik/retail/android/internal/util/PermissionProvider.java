package com.calravik.retail.android.internal.util;

import android.app.Activity;

/**
 * Tells which location and activity permissions the app holds, and asks for them.
 */
public interface PermissionProvider {
    boolean hasFineLocationPermission();

    boolean hasBackgroundLocationPermission();

    boolean hasActivityRecognitionPermission();

    void requestLocationPermissions(Activity activity, boolean includeActivityRecognition);
}
