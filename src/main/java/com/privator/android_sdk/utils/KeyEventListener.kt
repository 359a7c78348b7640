package com.privator.android_sdk.utils

import android.view.KeyEvent

interface KeyEventListener {

    fun onKeyDown(keyCode: Int, event: KeyEvent)

    /**
     * occurrences is the number of repeated key events delivered together.
     */
    fun onKeyMultiple(keyCode: Int, event: KeyEvent, occurrences: Int)

    fun onKeyUp(keyCode: Int, event: KeyEvent)
}
