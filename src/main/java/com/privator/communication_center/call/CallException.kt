package com.privator.communication_center.call

/**
 * [CallException]
 */
open class CallException(message: String) : Throwable(message)
