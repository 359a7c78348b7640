/*
 * Requests the runtime permissions a call activity needs and routes the outcome back to it. Each
 * request function calls the activity's action at once when every permission is already held;
 * otherwise it asks the system with a request code. onRequestPermissionsResult uses that code to
 * pick the matching success or denial action, so the activity must forward its permission callback
 * here.
 */
package com.privator.android_sdk.call

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val AUDIO_REQUEST_CODE = 0

private const val AUDIO_VIDEO_REQUEST_CODE = 1

private val AUDIO_PERMISSIONS: Array<String> = arrayOf("android.permission.RECORD_AUDIO")

private val AUDIO_VIDEO_PERMISSIONS: Array<String> = arrayOf("android.permission.CAMERA", "android.permission.RECORD_AUDIO")

fun requestAudioPermission(activity: com.privator.android_sdk.call.PrivatorCallActivity) {
    if (PermissionUtils.hasSelfPermissions(activity, *AUDIO_PERMISSIONS)) {
        activity.hideControls()
    } else {
        ActivityCompat.requestPermissions(activity, AUDIO_PERMISSIONS, AUDIO_REQUEST_CODE)
    }
}

fun requestAudioVideoPermission(activity: com.privator.android_sdk.call.PrivatorCallActivity) {
    if (PermissionUtils.hasSelfPermissions(activity, *AUDIO_VIDEO_PERMISSIONS)) {
        activity.startVideoCall()
    } else {
        ActivityCompat.requestPermissions(activity, AUDIO_VIDEO_PERMISSIONS, AUDIO_VIDEO_REQUEST_CODE)
    }
}

fun onRequestPermissionsResult(activity: com.privator.android_sdk.call.PrivatorCallActivity, requestCode: Int, grantResults: IntArray) {
    // Request codes other than the two defined here do nothing.
    when (requestCode) {
        // A single denied entry makes verifyPermissions false, so the controls are toggled instead
        // of hidden.
        AUDIO_REQUEST_CODE -> if (PermissionUtils.verifyPermissions(*grantResults)) {
            activity.hideControls()
        } else {
            activity.toggleControls()
        }
        AUDIO_VIDEO_REQUEST_CODE -> if (PermissionUtils.verifyPermissions(*grantResults)) {
            activity.startVideoCall()
        } else {
            activity.onAudioVideoPermissionDenied()
        }
    }
}
