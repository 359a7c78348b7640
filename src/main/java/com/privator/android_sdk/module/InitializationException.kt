package com.privator.android_sdk.module

/**
 * The initialization module exception
 *
 */
open class InitializationException internal constructor(message: String?) : ModuleException(message)
