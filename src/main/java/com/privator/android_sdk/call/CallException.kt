package com.privator.android_sdk.call

/**
 * The CallException class is used to report errors that ended a call.
 *
 * @param reason the exception message
 */
open class CallException(reason: String) : Exception(reason)
