/*
 * A self-typed base notification that also exposes chat notification styling.
 */
package com.privator.android_sdk.chat.notification

import com.privator.android_sdk.notification.BaseNotification

interface ChatNotification : BaseNotification<ChatNotification>, ChatNotificationStyle
