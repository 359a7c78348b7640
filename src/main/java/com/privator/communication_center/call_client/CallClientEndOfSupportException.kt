package com.privator.communication_center.call_client

/**
 * CallClientEndOfSupportException thrown when a CallClient version is end of support;
 */
class CallClientEndOfSupportException(message: String) : CallClientException(message)
