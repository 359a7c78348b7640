package com.privator.android_sdk.module

/**
 * The exception thrown by the [PrivatorModule] on authentication errors
 *
 */
open class AuthenticationException internal constructor(message: String?) : ModuleException(message)
