package com.privator.android_sdk.notification

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * Base notification style
 */
interface BaseNotificationStyle<out T> {

    /**
     * Sets the notification small icon.
     *
     * @param resId The resource id of the drawable.
     * @return instance of the class that implements this.
     */
    fun setNotificationSmallIcon(@DrawableRes resId: Int): T

    /**
     * Sets the notification color.
     *
     * @param color Integer color.
     * @return instance of the class that implements this.
     */
    fun setNotificationColor(@ColorInt color: Int): T
}
