package com.privator.android_sdk.screen_sharing.notification

import com.privator.android_sdk.intent.screenshare.ScreenShare
import com.privator.android_sdk.screen_sharing.model.ScreenShareInfo

/**
 * Callback interface for handling screen-sharing notification creation events.
 *
 * @see com.privator.android_sdk.intent.screenshare.ScreenShare
 */
interface ScreenSharingNotificationListener {
    /**
     * Called when a screen-sharing event occurs.
     *
     * @param screenShare the screen-sharing intent that can be converted with [ScreenShare.asNotification].
     * @param isDnd whether device is in Do Not Disturb mode.
     * @param isScreenLocked whether screen is currently locked.
     */
    fun onScreenSharingEvent(screenShare: ScreenShare, isDnd: Boolean, isScreenLocked: Boolean)

    /**
     * Called when screen sharing notification is being created.
     * This is to be implemented in case of custom notification.
     *
     * @param screenShareInfo screen share media information.
     * @param notificationType the type of notification.
     * @param notificationStyle the style of notification.
     */
    fun onCreateNotification(
        screenShareInfo: ScreenShareInfo,
        notificationType: ScreenSharingNotificationType,
        notificationStyle: ScreenSharingNotificationStyle
    )
}
