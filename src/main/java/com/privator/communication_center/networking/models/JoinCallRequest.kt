/*
 * Holds one read-only URL string for a join request.
 */
package com.privator.communication_center.networking.models

class JoinCallRequest(
    val url: String
)
