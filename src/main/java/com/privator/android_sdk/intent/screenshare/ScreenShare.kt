/*
 * Holds screen share info, optional extras and title, content text and a listener, and turns them
 * into an ongoing screen sharing notification on demand. Each asNotification call builds a new
 * OngoingScreenSharingNotification, which takes no URL, unlike the file download case. It then
 * hands that notification to the listener, tagged ONGOING_RECORDING, before returning it.
 */
package com.privator.android_sdk.intent.screenshare

import android.content.Context
import android.os.Bundle
import com.privator.android_sdk.screen_sharing.model.ScreenShareInfo
import com.privator.android_sdk.screen_sharing.notification.ScreenSharingNotification
import com.privator.android_sdk.screen_sharing.notification.ScreenSharingNotificationListener
import com.privator.android_sdk.screen_sharing.notification.ScreenSharingNotificationType
import com.privator.android_sdk.screen_sharing.notification.internal.OngoingScreenSharingNotification

/**
 * Configuration object for an ongoing screen share notification
 */
class ScreenShare internal constructor(val screenShareInfo: ScreenShareInfo,
                                       private val extras: Bundle?,
                                       private val title: String?,
                                       private val contentText: String,
                                       private val screenSharingNotificationListener: ScreenSharingNotificationListener) {

    /**
     * Builds the notification
     *
     * @param context android context
     */
    fun asNotification(context: Context): ScreenSharingNotification {
        return OngoingScreenSharingNotification(context, title, contentText, extras).also {
            // Because also returns the same instance after this call, the listener and the caller
            // hold one notification object, and an exception thrown here reaches the caller
            // instead of the notification.
            screenSharingNotificationListener.onCreateNotification(screenShareInfo, ScreenSharingNotificationType.ONGOING_RECORDING, it)
        }
    }
}
