package com.privator.android_sdk.whiteboard.notification

/**
 * Whiteboard notification type
 */
enum class WhiteboardNotificationType {
    /**
     * When whiteboard file is uploading
     */
    UPLOADING_FILE
}
