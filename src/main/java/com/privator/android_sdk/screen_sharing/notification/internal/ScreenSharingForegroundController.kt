/*
 * Provides a static helper that stops the screen-sharing foreground service.
 */
package com.privator.android_sdk.screen_sharing.notification.internal

import android.content.Context
import com.privator.android_sdk.screen_sharing.notification.ScreenShareForegroundService

/** @suppress */
internal interface ScreenSharingForegroundController {

    companion object {
        fun stopService(applicationContext: Context) {
            // Delegates straight to the service's own static stop method.
            ScreenShareForegroundService.stopForegroundService()
        }
    }
}
