package com.privator.android_sdk.file_sharing.file_sharing_center.networking.models

/**
 * Request Header object
 *
 * @property apiVersion Api version
 * @property platform Request platform
 */
data class RequestHeader(val apiVersion: String, val platform: RequestPlatform = RequestPlatform())
