package com.privator.core_av.capturer

/**
 * A capture start exception
 */
class CapturerStartException internal constructor(message: String) : CapturerException(message)
