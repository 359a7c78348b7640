package com.privator.android_sdk.module

/**
 * The module exception
 *
 */
open class ModuleException internal constructor(message: String?) : Throwable(message)
