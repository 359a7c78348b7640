package com.privator.android_sdk.file_sharing.file_sharing_center.networking.models

import com.privator.android_sdk.file_sharing.file_sharing_center.FileSharingCenter

/**
 * Request platform
 *
 */
data class RequestPlatform(val type: String = "android",
                           val clientName: String = FileSharingCenter.getInstance()!!.libInfo.libName,
                           val clientVersion: String = FileSharingCenter.getInstance()!!.libInfo.libVersion,
                           val userAgent: String = FileSharingCenter.getInstance()!!.userAgent.toString())
