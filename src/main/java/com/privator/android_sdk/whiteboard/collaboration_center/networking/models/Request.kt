package com.privator.android_sdk.whiteboard.collaboration_center.networking.models

/**
 * Request representation to pass to network api.
 * @param header [RequestHeader] request header information
 * @param body data if any to send
 */
class Request(val header: RequestHeader, val body: Any? = null)
