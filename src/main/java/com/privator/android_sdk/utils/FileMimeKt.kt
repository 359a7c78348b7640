/*
 * Maps a file's path extension to a MIME type string and an OkHttp MediaType.
 */
package com.privator.android_sdk.utils

import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import okhttp3.MediaType

/**
 * The path is URI-encoded and its extension lowercased; unrecognized extensions return fallback.
 */
internal fun File.getMimeType(fallback: String = "image/*"): String =
        MimeTypeMap.getSingleton()
                   .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.encode(this.toString())).lowercase()) ?: fallback

internal fun File.getMediaType(): MediaType = MediaType.get(getMimeType())
