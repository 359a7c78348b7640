package com.privator.android_sdk.utils

import android.view.KeyEvent

/**
 * The taps a [KeyTapDetector] tells apart on one key.
 */
interface KeyEventListener {

    /** One tap. */
    fun onKeyTap(keyCode: Int, event: KeyEvent?)

    /** Two taps in a row. */
    fun onKeyDown2(keyCode: Int, event: KeyEvent?)

    /**
     * occurrences is the number of repeated key events delivered together.
     */
    fun onKeyMultiple(keyCode: Int, event: KeyEvent?, occurrences: Int)
}
