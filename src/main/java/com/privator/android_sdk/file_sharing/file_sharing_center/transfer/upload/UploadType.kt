package com.privator.android_sdk.file_sharing.file_sharing_center.transfer.upload

/**
 * Collection of all asset types which can be uploaded
 *
 * @property value String which identifies the asset
 * @constructor Create Upload types or asset types
 */
internal enum class UploadType(val value: String) {

    /**
     * [UploadType] for sending a snapshot
     */
    SNAPSHOT("snapshot"),

    /**
     * [UploadType] for sending a file of type generic (see [UploadType.GENERIC])
     */
    FILE_UPLOAD("file_upload"),

    /**
     * [UploadType] for sending a whiteboard snapshot
     */
    WHITEBOARD("whiteboard"),

    /**
     * Type for sending a file of any type
     */
    GENERIC("generic")

}
