package com.privator.android_sdk.file_sharing.file_sharing_center.networking.models

/**
 * Request Header object
 *
 * @property apiVersion Api version
 * @property platform Request platform
 */
internal data class RequestHeader(val apiVersion: String, val platform: RequestPlatform = RequestPlatform())
