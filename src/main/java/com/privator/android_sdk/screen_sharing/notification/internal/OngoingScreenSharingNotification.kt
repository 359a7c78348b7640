/*
 * Shows the ongoing screen-sharing notification by passing its content to the foreground service.
 * The id and tag are computed once, when the object is built, so they reflect whatever call was
 * ongoing at that moment.
 */
package com.privator.android_sdk.screen_sharing.notification.internal

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import com.privator.android_sdk.R
import com.privator.android_sdk.screen_sharing.notification.ScreenShareForegroundService
import com.privator.communication_center.call_client.CallClient

/** @suppress */
internal class OngoingScreenSharingNotification(
    override val context: Context,
    override val title: String?,
    val contentText: String,
    override val extras: Bundle?,
    override var smallIconResInt: Int = R.drawable.ic_privator_screen_share,
    override var color: Int? = null
) : BaseScreenSharingNotification(context, title, extras) {

    /**
     * ORs the class-name hash with the call id's hash; with no ongoing call, the null-safe
     * hashCode gives 0, so the result is just notificationKey.
     */
    private val callNotificationId = notificationKey or (CallClient.instance.ongoingCall?.callID.hashCode()) //check if can be removed

    /**
     * Because notificationId equals notificationKey, this tag always comes out equal to
     * callNotificationId.
     */
    private val callNotificationTag = notificationId or (CallClient.instance.ongoingCall?.callID.hashCode())

    @SuppressLint("WrongConstant")
    override fun show() {
        // Hands over the class-based channel id, the literal "ScreenSharing", the id, tag and
        // display fields together.
        ScreenShareForegroundService.startForegroundService(
                context.applicationContext,
                channelId(),
                "ScreenSharing",
                callNotificationId,
                callNotificationTag,
                contentText,
                smallIconResInt,
                title,
                color,
                extras
        )
    }
}
