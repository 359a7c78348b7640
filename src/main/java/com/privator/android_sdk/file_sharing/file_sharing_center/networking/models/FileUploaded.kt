package com.privator.android_sdk.file_sharing.file_sharing_center.networking.models

/**
 * Uploaded file info class
 *
 * @param url file url
 * @param senderName file sender name
 * @param userAlias file sender alias
 */
class FileUploaded(val url: String, val senderName: String, val userAlias: String?)
