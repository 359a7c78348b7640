package com.privator.core_av.subscriber.exceptions

/**
 * Throwable raised by the subscriber
 */
class SubscriberException(message: String) : Throwable(message)
