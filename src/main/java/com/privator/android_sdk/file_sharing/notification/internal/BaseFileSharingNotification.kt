/*
 * Gives file sharing notifications shared defaults: the context, title and extras, a channel ID
 * and notification ID derived from the concrete class, no color, and the file share small icon.
 */
package com.privator.android_sdk.file_sharing.notification.internal

import android.content.Context
import android.os.Bundle
import com.privator.android_sdk.R
import com.privator.android_sdk.file_sharing.notification.FileSharingNotification
import com.privator.android_sdk.file_sharing.notification.FileSharingNotificationStyle
import com.privator.android_sdk.notification.BaseNotificationImpl

/**
 * The base notification class file sharing notifications can inherit from
 */
internal abstract class BaseFileSharingNotification(context: Context, title: String?, extras: Bundle?) : FileSharingNotification, BaseNotificationImpl<FileSharingNotification, FileSharingNotificationStyle>() {

    /** The notification [Context] */
    open val context: Context = context

    /** The notification extras [Bundle] */
    open val extras: Bundle? = extras

    /** The notification title */
    open val title: String? = title

    /**
     * The channel is per subclass, not per instance, so every DownloadNotification posts to the
     * channel whose ID ends in _DownloadNotification.
     */
    val channelId: String
        get() = "com.privator.android_sdk.notification_channel_" + javaClass.simpleName

    /**
     * All instances of one subclass share this ID, the hash of the class's simple name, so posting
     * several at once needs a distinct tag, as DownloadNotification does with its URL.
     */
    val notificationId: Int
        get() = javaClass.simpleName.hashCode()

    /**
     * Always equal to notificationId, since both hash the same simple name.
     */
    val groupNotificationId: Int
        get() = javaClass.simpleName.hashCode()

    /**
     * Null means no color is applied to the built notification.
     */
    override var color: Int? = null

    override var smallIconResInt = R.drawable.ic_privator_file_share

}
