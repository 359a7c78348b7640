/*
 * Stand-in for Matisse (image picker library, not served by any registry): a small working replacement that picks
 * through the system's document picker (ACTION_GET_CONTENT with the chosen types) for the fragment's result; the
 * look settings are taken and not used, as the system's picker has its own look.
 */
package com.zhihu.matisse

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.zhihu.matisse.engine.ImageEngine

class Matisse private constructor(private val fragment: Fragment) {

    fun choose(mimeTypes: Set<MimeType>, mediaTypeExclusive: Boolean) = SelectionCreator(fragment, mimeTypes)

    class SelectionCreator internal constructor(private val fragment: Fragment, private val mimeTypes: Set<MimeType>) {
        private var maxSelectable = 1

        fun capture(enable: Boolean) = this

        fun maxSelectable(maxSelectable: Int) = apply { this.maxSelectable = maxSelectable }

        fun imageEngine(imageEngine: ImageEngine) = this

        fun theme(themeId: Int) = this

        fun gridExpectedSize(size: Int) = this

        fun restrictOrientation(orientation: Int) = this

        fun thumbnailScale(scale: Float) = this

        @Suppress("DEPRECATION")
        fun forResult(requestCode: Int) = fragment.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
            putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.map { it.mimeTypeName }.toTypedArray())
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1)
        }, requestCode)
    }

    companion object {
        @JvmStatic
        fun from(fragment: Fragment) = Matisse(fragment)

        /** The picked uris of a picker result. */
        @JvmStatic
        fun obtainResult(data: Intent?): List<Uri>? {
            val clip = data?.clipData ?: return data?.data?.let { listOf(it) }
            return (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        }
    }
}
