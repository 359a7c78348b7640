/*
 * Chat notification style whose base style type is parameterised by itself.
 */
package com.privator.android_sdk.chat.notification

import com.privator.android_sdk.notification.BaseNotificationStyle

interface ChatNotificationStyle : BaseNotificationStyle<ChatNotificationStyle>
