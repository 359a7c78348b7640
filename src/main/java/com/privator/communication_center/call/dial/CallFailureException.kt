/*
 * Internal CallClientException2 subtype, so catching the base type also catches it.
 */
package com.privator.communication_center.call.dial

internal class CallFailureException(message: String) : CallClientException2(message)
