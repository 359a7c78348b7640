/*
 * Open base failure type, a Throwable constructible only inside this module.
 */
package com.privator.communication_center.call_client

open class CallClientException internal constructor(message: String) : Throwable(message)
