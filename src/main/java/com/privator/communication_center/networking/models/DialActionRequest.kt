package com.privator.communication_center.networking.models

/**
 * The model representing dial action info
 */
internal class DialActionRequest(
        /* The room alias */
        var roomAlias: String)
