/*
 * Throwable error carrying code and reason; message goes to Throwable.
 */
package com.privator.communication_center.networking.models

open class ResponseError(
    var code: String? = null,
    var reason: String? = null,
    override var message: String? = null
) : Throwable(message)
