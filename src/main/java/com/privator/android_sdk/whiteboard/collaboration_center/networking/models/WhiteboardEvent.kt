package com.privator.android_sdk.whiteboard.collaboration_center.networking.models

import com.privator.communication_center.call.CustomEvent

/**
 * Whiteboard event on top of [CustomEvent]
 * @constructor
 */
class WhiteboardEvent(eventName: String, data: Any): CustomEvent(eventName, data)
