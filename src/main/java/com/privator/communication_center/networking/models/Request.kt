/*
 * Pairs a required header with an untyped, optional body payload.
 */
package com.privator.communication_center.networking.models

class Request(val header: RequestHeader, val body: Any? = null)
