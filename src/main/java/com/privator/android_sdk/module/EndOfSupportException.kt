package com.privator.android_sdk.module

/**
 * The end of support module exception
 *
 */
class EndOfSupportException internal constructor(message: String?) : ModuleException(message)
