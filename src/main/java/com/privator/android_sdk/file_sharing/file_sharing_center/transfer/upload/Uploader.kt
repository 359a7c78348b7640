package com.privator.android_sdk.file_sharing.file_sharing_center.transfer.upload

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Interface responsible for notifying progress, completion and failure of a file upload task
 */
internal interface Uploader {

    /**
     * Uploads [file] \optionally deleting it\ right after upload
     *
     * @param file of type [File] to be uploaded
     * @param keepFile whether the file should be deleted after uploaded or not
     * @param onUploadingListener listener to handle progress, successes and errors
     */
    fun upload(file: File, keepFile: Boolean = true, onUploadingListener: OnUploadingListener)

    /**
     * Uploads [uri] as file \optionally deleting it\ right after upload
     *
     * @param context context of application
     * @param uri uri of type [Uri] to be uploaded
     * @param keepFile whether the uri resolved to file should be deleted after uploaded or not
     * @param onUploadingListener listener to handle progress, successes and errors
     */
    fun upload(context: Context, uri: Uri, keepFile: Boolean = true, onUploadingListener: OnUploadingListener)

    /**
     * Cancels upload task if upload is running
     */
    fun cancel()

    /**
     * Interface responsible for handling success, error or cancel of a file upload task
     */
    interface OnUploadingListener {
        /**
         * On progress
         *
         * @param id the upload id to be associated with this upload
         * @param percentage The percentage of the upload progress
         */
        fun onProgress(id:String, uploadType: UploadType, percentage: Float)

        /**
         * On success
         *
         * @param id the upload id to be associated with this upload
         * @param url The url of the file which has been uploaded
         * @param userUploadId The id of the uploaded url
         */
        fun onSuccess(id: String, uploadType: UploadType, url: String, userUploadId: String)

        /**
         * On failure
         *
         * @param id the upload id to be associated with this upload
         * @param reason The reason of the failure
         */
        fun onFailure(id: String, uploadType: UploadType, reason: String)

        /**
         * On cancel
         *
         * @param id the upload id to be associated with this upload
         */
        fun onCancel(id: String, uploadType: UploadType)
    }

}
