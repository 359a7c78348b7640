/*
 * Posts and cancels notifications by string id, using the string's hashCode as the platform's
 * integer id.
 */
package com.privator.android_sdk.utils

import android.app.Notification
import android.app.NotificationManager

internal fun NotificationManager.cancel(id: String) = cancel(id.hashCode())

internal fun NotificationManager.notify(id: String, notification: Notification) = notify(id.hashCode(), notification)
