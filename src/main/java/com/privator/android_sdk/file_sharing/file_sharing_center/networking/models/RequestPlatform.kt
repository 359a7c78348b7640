package com.privator.android_sdk.file_sharing.file_sharing_center.networking.models

import com.privator.android_sdk.file_sharing.file_sharing_center.FileSharingCenter

/**
 * Request platform
 *
 */
internal data class RequestPlatform(val type: String = "android",
                           val clientName: String = FileSharingCenter.instance!!.libInfo.libName,
                           val clientVersion: String = FileSharingCenter.instance!!.libInfo.libVersion,
                           val userAgent: String = FileSharingCenter.instance!!.userAgent.toString())
