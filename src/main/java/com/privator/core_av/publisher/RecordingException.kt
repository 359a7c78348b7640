package com.privator.core_av.publisher

/**
 * Recording exception
 */
class RecordingException(message: String?) : Throwable(message)
