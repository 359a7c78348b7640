/*
 * Stores the color and small icon shared by notifications, and lets the setters chain by returning
 * the object typed as F.
 */
package com.privator.android_sdk.notification

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/**
 * Base implementation notification style
 *
 */
abstract class BaseNotificationImpl<out T, F> : BaseNotification<T>, BaseNotificationStyle<F> {

    @ColorInt
    protected open var color: Int? = null

    @DrawableRes
    protected open var smallIconResInt: Int = 0

    override fun setNotificationColor(@ColorInt color: Int): F {
        this.color = color

        // This cast is unchecked, so chaining only yields the right type when a subclass passes
        // its own type as F.
        return this as F
    }

    override fun setNotificationSmallIcon(@DrawableRes resId: Int): F {
        this.smallIconResInt = resId

        return this as F
    }
}
