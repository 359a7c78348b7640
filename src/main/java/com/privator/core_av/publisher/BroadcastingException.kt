package com.privator.core_av.publisher

/**
 * Broadcasting exception
 */
class BroadcastingException(message: String?) : Throwable(message)
