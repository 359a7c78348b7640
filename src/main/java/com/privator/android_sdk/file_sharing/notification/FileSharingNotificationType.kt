package com.privator.android_sdk.file_sharing.notification

/**
 * The kinds of file sharing notification
 */
enum class FileSharingNotificationType {
    DOWNLOADING_FILE
}
