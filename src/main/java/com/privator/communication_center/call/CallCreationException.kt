package com.privator.communication_center.call

/**
 * [CallCreationException]
 */
open class CallCreationException(message: String) : CallException(message)
