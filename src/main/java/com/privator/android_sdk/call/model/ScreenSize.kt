/*
 * Screen-size classes, each carrying an integer size value.
 */
package com.privator.android_sdk.call.model

enum class ScreenSize(val size: Int) {
    FIXED_SINGLE(1),
    PHONE(2),
    TABLET(4),
    EMPTY(0)
}
