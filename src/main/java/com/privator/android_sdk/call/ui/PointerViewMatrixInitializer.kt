/*
 * Supplies the initial pointerViewMatrix for each layout, which is always null.
 */
package com.privator.android_sdk.call.ui

import android.graphics.Matrix

internal object PointerViewMatrixInitializer : (FadableConstraintLayout) -> Matrix? {
    override fun invoke(it: FadableConstraintLayout): Matrix? = null
}
