/*
 * Handles the download button from DownloadNotification: it reads the URL and notification ID from
 * the intent, hands them to DownloadLauncher, and enqueues a download with FileDownloader under a
 * generated file name and MIME type. When a PrivatorSDKClient instance exists, the work runs
 * inside PrivatorNotificator.notificationAction and only for the DOWNLOAD action; otherwise the
 * download starts without checking the action.
 */
package com.privator.android_sdk.file_sharing.notification.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.webkit.MimeTypeMap
import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.android_sdk.file_sharing.FileSharingModule
import com.privator.android_sdk.file_sharing.file_sharing_center.transfer.download.FileDownloader
import com.privator.android_sdk.notification.PrivatorNotificator
import com.privator.android_sdk.utils.prefix
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Reads the button action and proceeds to download the file if requested
 */
internal class FileSharingDownloadNotificationActionsReceiver : BroadcastReceiver() {

    /**
     * An unknown extension is returned as is in place of a MIME type, and a URL without an
     * extension gives an empty string.
     */
    private fun getMimeTypeFromUrl(url: String?): String {
        var type: String = getFileExtension(url) ?: ""
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type) ?: type
        return type
    }

    override fun onReceive(context: Context, intent: Intent) {
        val sdkClient = PrivatorSDKClient.getInstance()
        if (sdkClient is PrivatorSDKClient) PrivatorNotificator.notificationAction(FileSharingModule::class, sdkClient) {
            if (DownloadNotification.ACTION_DOWNLOAD == intent.action) startDownload(context, intent)
        } else startDownload(context, intent)
    }

    private fun startDownload(context: Context, intent: Intent) {
        // Throws if the intent has no URL extra.
        val downloadUrl = intent.getStringExtra(DownloadNotification.EXTRA_DOWNLOAD_URL)!!
        // A blank or missing extension leaves the file name without a suffix.
        val ext = MimeTypeMap.getFileExtensionFromUrl(downloadUrl)?.takeIf { it.isNotBlank() }?.prefix(".") ?: ""

        // Falls back to 0 when the intent has no ID extra.
        DownloadLauncher.launchDownloader(context, downloadUrl, intent.getIntExtra(DownloadNotification.EXTRA_TRANSFER_FILE_ID, 0))

        val date = Calendar.getInstance().time.time
        val printFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", context.getLocale())
        val printDate = printFormat.format(date)
        // Every character other than letters, digits, dot and hyphen becomes an underscore, so an
        // app label "My App" becomes "My_App" and the space and colons of the timestamp become
        // underscores too.
        val fileName = "${context.applicationContext.getAppLabel()}-File-$printDate$ext".replace("[^a-zA-Z0-9.\\-]".toRegex(), "_")

        FileDownloader.enqueueDownload(context, downloadUrl, fileName, getMimeTypeFromUrl(downloadUrl))
    }

    private fun Context.getLocale(): Locale {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Takes the first locale in the user's preference list; the older single locale field
            // is used before API 24.
            resources.configuration.locales[0]
        } else {
            resources.configuration.locale
        }
    }

    private fun getFileExtension(url: String?): String? = MimeTypeMap.getFileExtensionFromUrl(url)

    private fun Context.getAppLabel(): String {
        val applicationInfo = applicationInfo
        val labelRes = applicationInfo.labelRes
        // A label resource of 0 means the app has no localized label, so the nonLocalizedLabel is
        // used.
        return if (labelRes == 0) applicationInfo.nonLocalizedLabel.toString() else getString(labelRes)
    }
}
