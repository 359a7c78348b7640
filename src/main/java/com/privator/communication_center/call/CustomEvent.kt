package com.privator.communication_center.call

/**
 * [CustomEvent]
 */
open class CustomEvent(
        var eventName: String,
        var data: Any?
)
