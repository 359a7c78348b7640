package com.privator.android_sdk.file_sharing.file_sharing_center.transfer.download

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment

object FileDownloader {
    /**
     * Enqueue download request to handle the download of a file in the system download manager
     *
     * @param context context of the application
     * @param url url of the downloaded file
     * @param fileName name to be associated to the downloaded file
     * @param fileType type of the downloaded file
     */
    fun enqueueDownload(context: Context, url: String, fileName: String, fileType: String) {

        val request = DownloadManager.Request(Uri.parse(url))
        // On API 29 and above the file goes to the public Downloads directory. Below that it goes
        // to the app-specific external Downloads directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        else
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
        // The notification stays visible after completion so the user can open the file.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setMimeType(fileType)
        request.allowScanningByMediaScanner()
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The download id returned by enqueue is discarded, so this object tracks no progress.
        downloadManager.enqueue(request)
    }
}
