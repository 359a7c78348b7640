/*
 * Picasso transformation that crops a bitmap to its centred square, trimming the longer side
 * equally at both ends.
 */
package com.privator.android_sdk.utils

import android.graphics.Bitmap
import com.squareup.picasso.Transformation

internal class CropSquareTransformation : Transformation {

    private var offsetX = 0

    private var offsetY = 0

    /**
     * The key shows the offsets from the latest transform, both zero before any call.
     */
    override fun key() = "CropSquareTransformation(width=$offsetX, height=$offsetY)"

    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        // For a 300x200 source, size is 200, offsetX is 50 and offsetY is 0.
        offsetX = (source.width - size) / 2
        offsetY = (source.height - size) / 2
        val result = Bitmap.createBitmap(source, offsetX, offsetY, size, size)
        if (result != source) {
            source.recycle()
        }
        return result
    }
}
