/*
 * Writes a bitmap as a full-quality JPEG to a path, creating parent folders and overwriting any
 * existing file, on a GlobalScope coroutine that the caller awaits.
 */
package com.privator.android_sdk.utils

import android.graphics.Bitmap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

suspend fun Bitmap.writeToFile(path: String): Boolean {
    return GlobalScope.async {
        var stream: FileOutputStream? = null
        var isSuccess = true
        try {

            val file = File(path)
            file.parentFile.mkdirs()
            file.createNewFile()

            stream = FileOutputStream(file.absolutePath, false)

            isSuccess = compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.flush()
        } catch (e: Exception) {
            // Any exception while creating or writing the file, or while closing it below, is
            // printed and reported as false rather than rethrown.
            isSuccess = false
            e.printStackTrace()
        } finally {
            try {
                stream?.close()
            } catch (e: IOException) {
                isSuccess = false
                e.printStackTrace()
            }
        }
        isSuccess
    }.await()
}
