package com.privator.android_sdk.whiteboard.collaboration_center.networking.models

import com.privator.android_sdk.whiteboard.collaboration_center.CollaborationCenter

/**
 * Network api request platform information
 * @param type platform type (android)
 * @param clientName client lib name
 * @param clientVersion client lib version
 * @param userAgent user agent representation
 */
data class RequestPlatform(
    val type: String = "android",
    val clientName: String = CollaborationCenter.instance!!.libInfo.libName,
    val clientVersion: String = CollaborationCenter.instance!!.libInfo.libVersion,
    val userAgent: String = CollaborationCenter.instance!!.userAgent.toString()
)
