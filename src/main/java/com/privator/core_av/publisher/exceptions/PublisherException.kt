/*
 * Declares a Throwable that carries only a message, extending Throwable directly rather than
 * Exception.
 */
package com.privator.core_av.publisher.exceptions

class PublisherException(message: String) : Throwable(message)
