/*
 * Produces a random UUID that persists per app installation. On the first request it is written to
 * a file in the no-backup directory, or the files directory before Lollipop, then read back and
 * cached in memory. Later calls return the cached value, and the synchronized getter keeps
 * concurrent first calls from writing twice. I/O failures surface as RuntimeException.
 */
package com.privator.android_sdk.utils

import android.content.Context
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

/**
 * Class used to generate a persistent random id for app installation
 */
class InstallationId {

    companion object {

        /**
         * Changing this after the first successful call has no effect until cachedId is cleared,
         * since the cached value is returned.
         */
        var fileName = "INSTALLATION"

        var cachedId: String? = null

        /**
         * get installation ID
         */
        @Synchronized
        fun getInstallationId(context: Context): String? {
            if (cachedId == null) {
                val installation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    File(context.noBackupFilesDir, fileName)
                } else {
                    File(context.filesDir, fileName)
                }
                try {
                    if (!installation.exists())
                        writeUuid(installation)
                    cachedId = readInstallationId(installation)
                } catch (e: Throwable) {
                    throw RuntimeException(e)
                }
            }
            return cachedId
        }

        @Throws(IOException::class)
        private fun writeUuid(installation: File) {
            val out = FileOutputStream(installation)
            try {
                out.write(UUID.randomUUID().toString().toByteArray())
                out.close()
            } catch (e: IOException) {
                try {
                    out.close()
                } catch (ignored: IOException) {
                }
                // Deleting the partial file makes the next call generate a fresh UUID instead of
                // reading a truncated one.
                installation.delete()
                throw e
            }
        }

        @Throws(IOException::class)
        private fun readInstallationId(installation: File): String {
            val f = RandomAccessFile(installation, "r")
            val bytes = ByteArray(f.length().toInt())
            f.readFully(bytes)
            f.close()
            return String(bytes)
        }
    }
}
