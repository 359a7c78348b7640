package com.privator.android_sdk.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/**
 * Resolves a [Uri] to a [File] that can be read directly: a file uri is its own file, a content uri is copied into
 * the app's cache directory under its display name.
 */
internal object UriFileResolver {

    fun resolveFile(context: Context, uri: Uri): File {
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) return File(uri.path!!)
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "file"
        val file = File(context.cacheDir, File(name).name.takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: "file")
        context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    fun deleteFile(file: File) = file.delete()

    fun deleteFile(path: String) = File(path).delete()
}
