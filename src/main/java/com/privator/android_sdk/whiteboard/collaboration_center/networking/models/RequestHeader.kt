package com.privator.android_sdk.whiteboard.collaboration_center.networking.models

/**
 * Network api request header informations
 * @param platform [RequestPlatform] platform request information
 */
data class RequestHeader(val apiVersion: String, val platform: RequestPlatform = RequestPlatform())
