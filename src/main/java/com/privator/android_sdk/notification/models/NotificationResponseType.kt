/*
 * Namespace values that Gson reads and writes as the lowercase strings "chat" and "call".
 */
package com.privator.android_sdk.notification.models

import com.google.gson.annotations.SerializedName

enum class NotificationResponseType {
    @SerializedName("chat")
    CHAT,

    @SerializedName("call")
    CALL
}
