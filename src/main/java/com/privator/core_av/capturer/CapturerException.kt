package com.privator.core_av.capturer

/**
 * An exception that occurs in the capturer
 *
 * @param message a message describing the exception
 */
open class CapturerException(message: String) : Throwable(message)
