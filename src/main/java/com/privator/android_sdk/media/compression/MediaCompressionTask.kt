/*
 * Resolves a content or file location to a local file, compresses it on a worker thread, checks
 * the result against a size cap, and returns the paths with the task id. fileUrl and taskId come
 * from the constructor or an incoming intent, and configureIntent writes them back out.
 * compressedPath is set only during execute. A compression error falls back to the original file,
 * but a resolution error or an oversized result makes execute throw.
 */
package com.privator.android_sdk.media.compression

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.webkit.MimeTypeMap
import com.privator.android_sdk.tasks.taskservice.ServiceTask
import com.privator.android_sdk.utils.UriFileResolver
import com.iceteck.silicompressorr.SiliCompressor
import java.io.File

// Compresses the video or image at fileUrl and returns the compressed file path in a Bundle.
class MediaCompressionTask : ServiceTask {

    private var fileUrl: String? = null
    private var taskId: String? = null
    private var compressedPath: String? = null

    /**
     * Reads back the two extras that configureIntent writes, under the same keys.
     */
    override fun onIntentReceived(intent: Intent) {
        super.onIntentReceived(intent)
        fileUrl = intent.getStringExtra(FILE_URL_KEY)
        taskId = intent.getStringExtra(TASK_ID_KEY)
    }

    override fun configureIntent(intent: Intent) {
        super.configureIntent(intent)
        intent.putExtra(FILE_URL_KEY, fileUrl)
        intent.putExtra(TASK_ID_KEY, taskId)
    }

    override fun execute(context: Context): Bundle {
        val ext = MimeTypeMap.getFileExtensionFromUrl(fileUrl)
        // Only an exact video/mp4 MIME type counts as video. For example, "clip.mp4" gives the
        // extension mp4 and is treated as video; any other type is compressed as an image.
        val isVideo = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) == "video/mp4"
        var failure: Throwable? = null
        // An error in the worker is stored in failure so it is not lost with the thread, and it is
        // rethrown after join.
        val thread = Thread {
            runCatching {
                val finalUri = if (fileUrl!!.startsWith("content")) Uri.parse(fileUrl) else Uri.fromFile(File(fileUrl))
                val file = UriFileResolver.resolveFile(context.applicationContext, finalUri)
                // falls back to the uncompressed file when compression fails
                compressedPath = runCatching { compressFile(context.applicationContext, file.path, isVideo) }.getOrElse { file.path }
            }.onFailure { failure = it }
        }
        thread.start()
        // join blocks until the worker finishes, so execute stays synchronous and compressedPath
        // is set before it is read.
        thread.join()
        failure?.let { throw it }
        // Example: a 30 MB image is 31457280 bytes, and 31457280 / 1024 / 1024 = 30.0, which is
        // not below 24, so execute throws. The uncompressed fallback path is checked the same way.
        if (!isWithinSizeLimit(isVideo, compressedPath!!))
            throw Throwable("Media compression failed")
        return Bundle().apply {
            putString(OLD_FILE_PATH_KEY, fileUrl)
            putString(MEDIA_PATH_KEY, compressedPath)
            putString(TASK_ID_KEY, taskId)
        }
    }

    private fun compressFile(context: Context, fileUrl: String, isUploadingVideo: Boolean): String {
        val folder = "/Compressed/${File.separator}"
        // Video and image output go to separate app-specific external folders, which are created
        // if missing. The !! throws if getExternalFilesDir returns null.
        return when {
            isUploadingVideo -> {
                val destinationFolderPath = context.applicationContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!.absolutePath + folder
                val moviesDir = File(destinationFolderPath)
                if (!moviesDir.exists()) moviesDir.mkdir()
                SiliCompressor.with(context).compressVideo(fileUrl, destinationFolderPath, 858, 480, 0)
            }
            else                -> {
                val destinationFolderPath = context.applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath + folder
                val pictureDir = File(destinationFolderPath)
                if (!pictureDir.exists()) pictureDir.mkdir()
                SiliCompressor.with(context).compress(fileUrl, pictureDir)
            }
        }
    }

    private fun isWithinSizeLimit(isVideo: Boolean, filePath: String): Boolean {
        val fileSizeInMB = File(filePath).length() / 1024f / 1024
        // The comparison is strictly less than, so a video of exactly 64.0 MB fails.
        if (isVideo) return fileSizeInMB < MAX_VIDEO_SIZE_MB
        return fileSizeInMB < MAX_IMAGE_SIZE_MB
    }

    companion object {

        private const val MAX_IMAGE_SIZE_MB = 24

        private const val MAX_VIDEO_SIZE_MB = 64

        const val FILE_URL_KEY = "file_url"

        const val TASK_ID_KEY = "task_id"

        const val OLD_FILE_PATH_KEY = "old_file_path"

        const val MEDIA_PATH_KEY = "media_path"
    }

    constructor()

    /**
     * Used when building a task directly. The no-argument constructor leaves the fields null until
     * onIntentReceived fills them.
     */
    constructor(id: String, fileUrl: String) {
        this.fileUrl = fileUrl
        this.taskId = id
    }
}
