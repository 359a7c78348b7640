package com.privator.android_sdk.whiteboard.collaboration_center.networking.models

/**
 * Model to represent whiteboard text informations
 * @constructor
 */
class WhiteboardTextData {
    /**
     * All fields start as null and stay null until assigned.
     */
    var text: String? = null
    var oldText: String? = null
    var layerName: String? = null
    var pathId: String? = null
}
