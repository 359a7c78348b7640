package com.privator.communication_center.networking.models

/**
 * The model representing call info
 */
internal class CallToken {
    /* This is the room token */
    var token = ""
    /**
     * Optional room type; recording stays false unless the server sends it.
     */
    var roomTypeId: String? = null
    var recording = false
}
