/*
 * Timeout subtype of ResponseError, so ResponseError handlers also catch it.
 */
package com.privator.communication_center.networking.models

class ResponseTimeoutError(code: String? = null, reason: String? = null, message: String? = null) : ResponseError(code, reason, message)
