package com.privator.android_sdk.utils

import android.os.CountDownTimer
import com.privator.android_common.FieldProperty

/**
 * A tag kept beside a timer, such as the id of the stream it was started for.
 */
private var CountDownTimer.timerTag: Any? by FieldProperty<CountDownTimer, Any?> { null }

internal fun CountDownTimer.getTag(): Any? = timerTag

internal fun CountDownTimer.setTag(value: Any?) {
    timerTag = value
}
