/*
 * Gates a bottom sheet's media picker on read-external-storage permission: it opens the picker at
 * once if the permission is held, otherwise requests it. The result callback then opens the picker
 * or shows the permission dialog.
 */
package com.privator.android_sdk.whiteboard.collaboration_center

import permissions.dispatcher.PermissionUtils

private const val REQUEST_CODE_MEDIA = 2

private val READ_PERMISSIONS = arrayOf(
    "android.permission.READ_EXTERNAL_STORAGE")

internal fun WhiteboardDialog.WhiteboardBottomSheet.showMediaPickerWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *READ_PERMISSIONS)) {
        openMediaPicker()
    } else {
        requestPermissions(READ_PERMISSIONS, REQUEST_CODE_MEDIA)
    }
}

internal fun WhiteboardDialog.WhiteboardBottomSheet.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // Results for any other request code are ignored.
    when (requestCode) {
        REQUEST_CODE_MEDIA -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openMediaPicker()
            } else {
                showPermissionDialog()
            }
        }
    }
}
