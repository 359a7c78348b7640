/*
 * Callbacks receiving each side's inset size in pixels, one method per side.
 */
package com.privator.sdk_design.utils.systemviews

interface SystemViewLayoutObserver {
    fun onTopInsetChanged(pixels: Int)
    fun onLeftInsetChanged(pixels: Int)
    fun onRightInsetChanged(pixels: Int)
    fun onBottomInsetChanged(pixels: Int)
}
