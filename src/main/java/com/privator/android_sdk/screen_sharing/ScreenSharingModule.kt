/*
 * Screen-sharing module type whose implementers report the name "ScreenSharingModule" unless they
 * override it.
 */
package com.privator.android_sdk.screen_sharing

import com.privator.android_sdk.module.PrivatorModule

/**
 * @suppress
 */
interface ScreenSharingModule : PrivatorModule {

    override val name: String get() = "ScreenSharingModule"

}
