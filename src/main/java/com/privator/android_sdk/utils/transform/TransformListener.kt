package com.privator.android_sdk.utils.transform

import android.graphics.Matrix

/**
 * Listener that notify matrix transformation updates
 */
fun interface TransformListener {

    /**
     * Notifies the actual matrix holding the module view transformation.
     * @param matrix [Matrix] holding matrix transformation
     */
    fun updateMatrix(matrix: Matrix)
}
