/*
 * Holds the state that screen-sharing notifications share: an id and a key, both taken from the
 * hash of the runtime class's simple name, a default color and small icon, and a channel id built
 * from the same class name. The subclass below combines the id and key with the ongoing call's id.
 */
package com.privator.android_sdk.screen_sharing.notification.internal

import android.content.Context
import android.os.Bundle
import com.privator.android_sdk.R
import com.privator.android_sdk.notification.BaseNotificationImpl
import com.privator.android_sdk.screen_sharing.notification.ScreenSharingNotification
import com.privator.android_sdk.screen_sharing.notification.ScreenSharingNotificationStyle

/** @suppress */
internal abstract class BaseScreenSharingNotification(open val context: Context, open val title: String?, open val extras: Bundle?) : BaseNotificationImpl<ScreenSharingNotification, ScreenSharingNotificationStyle>(), ScreenSharingNotification {

    /**
     * This and notificationKey hash the same simple name, so they are always equal for a given
     * class.
     */
    val notificationId: Int
        get() = javaClass.simpleName.hashCode()

    val notificationKey: Int
        get() = javaClass.simpleName.hashCode()

    override var color: Int? = null
    /**
     * Default icon; subclasses can override it through a constructor parameter.
     */
    override var smallIconResInt: Int = R.drawable.ic_privator_screen_share

    /** Returns the notification channel id. */
    fun channelId(): String = "com.privator.android_sdk.notification_channel_" + javaClass.simpleName
}
