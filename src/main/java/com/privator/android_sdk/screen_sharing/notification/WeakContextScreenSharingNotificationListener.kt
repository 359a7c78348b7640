package com.privator.android_sdk.screen_sharing.notification

import android.content.Context
import com.privator.android_sdk.intent.screenshare.ScreenShare
import com.privator.android_sdk.screen_sharing.model.ScreenShareInfo
import java.lang.ref.WeakReference

/**
 * Default implementation of ScreenSharingNotificationListener that shows the standard notification.
 * Holds the context through a WeakReference.
 *
 * @param mContext WeakReference to the screen sharing owner context.
 */
internal class WeakContextScreenSharingNotificationListener(private val mContext: WeakReference<Context>) : ScreenSharingNotificationListener {

    /**
     * Called when a screen sharing event occurs.
     * Shows the notification built from [screenShare] if the context is still available.
     */
    override fun onScreenSharingEvent(screenShare: ScreenShare, isDnd: Boolean, isScreenLocked: Boolean) {
        // If the context has been collected the event is dropped and no notification is shown;
        // isDnd and isScreenLocked are not used.
        mContext.get()?.let {
            screenShare.asNotification(it).show()
        }
    }

    /**
     * Called when a screen sharing notification is being created.
     * Empty default implementation.
     */
    override fun onCreateNotification(
        screenShareInfo: ScreenShareInfo,
        notificationType: ScreenSharingNotificationType,
        notificationStyle: ScreenSharingNotificationStyle
    ) { // empty impl.
    }
}
