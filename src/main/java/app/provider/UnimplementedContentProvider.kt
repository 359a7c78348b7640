/*
 * Abstract content provider whose insert, query, update, delete and getType all throw a plain
 * Exception with the message "unimplemented". ContentProvider's onCreate stays abstract, so a
 * subclass must supply it and overrides only the operations it serves.
 */
package app.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

abstract class UnimplementedContentProvider : ContentProvider() {

    /**
     * A caller reaching an operation the subclass did not override gets this exception rather than
     * a null or zero result.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw Exception("unimplemented")

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = throw Exception("unimplemented")

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = throw Exception("unimplemented")

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = throw Exception("unimplemented")

    override fun getType(uri: Uri): String? = throw Exception("unimplemented")
}
