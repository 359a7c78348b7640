/*
 * Records whether the client is deprecated, with optional deprecation and end-of-support date
 * strings.
 */
package com.privator.communication_center.networking.models

internal data class ClientSupportDetails(
    var deprecated: Boolean,
    var deprecatedFrom: String?,
    var endOfSupport: String?
)
