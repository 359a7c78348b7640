/*
 * Request body pairing an app id with a user alias.
 */
package com.privator.communication_center.networking.models

internal data class AuthRequest(val appId: String, val userAlias: String)
