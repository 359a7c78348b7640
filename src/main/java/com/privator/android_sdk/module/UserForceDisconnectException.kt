package com.privator.android_sdk.module

/**
 * The exception thrown when user is forced to disconnect
 *
 */
class UserForceDisconnectException internal constructor(message: String?) : ModuleException(message)
