package com.calravik.retail.android.internal.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Helper class that helps to deal with permissions.
 */
public class PermissionHelper implements PermissionProvider {

    /**
     * checkCallingOrSelfPermission also counts a permission held by an IPC caller, not only by
     * this app.
     */
    public final Context context;

    public PermissionHelper(Context context) {
        this.context = context;
    }

    /**
     * Check if location permissions are granted.
     *
     * @return true if fine location permission is granted, false otherwise
     */
    @Override
    public boolean hasFineLocationPermission() {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if background location permission is granted.
     *
     * @return true if the permission is granted or not required, false otherwise
     */
    @Override
    public boolean hasBackgroundLocationPermission() {
        // Background location is a separate permission only from Android 10 (Q). Before that it
        // comes with foreground location, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }

    /**
     * Checks if activity recognition permission is granted.
     *
     * @return true if the activity recognition permission is granted, false otherwise
     */
    @Override
    public boolean hasActivityRecognitionPermission() {
        String permission;
        // Before Android 10, activity recognition was a Play services permission. From Q the
        // platform permission is checked instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permission = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
        } else {
            permission = Manifest.permission.ACTIVITY_RECOGNITION;
        }
        return context.checkCallingOrSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request location permissions for the activity: fine and coarse location, plus background location
     * on Android 10. From Android 11, background location has to be requested in a separate call.
     *
     * @param activity                   The activity that requests the permissions.
     * @param includeActivityRecognition Whether to also request the activity recognition permission on Android 10 and above.
     */
    @Override
    public void requestLocationPermissions(Activity activity, boolean includeActivityRecognition) {
        // Request code 10 is what the activity's permission result callback receives, in every
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.requestPermissions((includeActivityRecognition)
                    ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION}
                    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 10);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.requestPermissions((includeActivityRecognition)
                    ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION}
                    : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 10);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below Android 6 (M), permissions are granted at install time, so nothing is
            // requested.
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 10);
        }
    }
}
