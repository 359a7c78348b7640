package com.privator.android_sdk.file_sharing.file_sharing_center.transfer.upload

import android.content.Context
import android.net.Uri
import androidx.annotation.WorkerThread
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.Environment
import com.privator.android_sdk.file_sharing.file_sharing_center.AmazonTransferPolicyRequest
import com.privator.android_sdk.file_sharing.file_sharing_center.networking.models.AmazonTransferPolicy
import com.privator.android_sdk.utils.ProgressRequestBody
import com.privator.android_sdk.utils.UriFileResolver
import com.privator.android_sdk.utils.getMediaType
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Call
import java.io.File
import java.util.UUID

/**
 * Default implementation for uploading a file with an Amazon transfer policy
 *
 * @property credentials the credentials used to request the upload policy
 * @property uploadType the type of file to be uploaded
 * @property environment the environment of the policy service to be called for uploading the file
 * @constructor Create Upload task
 */
internal class UploadTask(val credentials: String, val uploadType: UploadType, val environment: Environment) : Uploader, ProgressRequestBody.ProgressListener {

    private var job: Job? = null
    private var absolutePath: String? = null
    private var uploading = false
    private var call: Call? = null
    private var listener: Uploader.OnUploadingListener? = null
    private var keepFile: Boolean = false
    val uuid = UUID.randomUUID().toString()

    /**
     * Uploads [file] \optionally deleting it\ right after upload
     *
     * @param file of type [File] to be uploaded
     * @param keepFile whether the file should be deleted after uploaded or not
     * @param onUploadingListener listener to handle progress, successes and errors
     */
    override fun upload(file: File, keepFile: Boolean, onUploadingListener: Uploader.OnUploadingListener) {
        // Calls made while an upload is running are ignored.
        if (uploading) return
        uploading = true
        this.keepFile = keepFile
        listener = onUploadingListener

        job = GlobalScope.launch {
            uploadAsync(file, onUploadingListener)
        }
        job?.start()
    }

    /**
     * Uploads [uri] as file \optionally deleting it\ right after upload
     *
     * @param context context of application
     * @param uri uri of type [Uri] to be uploaded
     * @param keepFile whether the uri resolved to file should be deleted after uploaded or not
     * @param onUploadingListener listener to handle progress, successes and errors
     */
    override fun upload(context: Context, uri: Uri, keepFile: Boolean, onUploadingListener: Uploader.OnUploadingListener) {
        if (uploading) return
        uploading = true
        this.keepFile = keepFile
        listener = onUploadingListener

        job = GlobalScope.launch {
            // The uri is resolved inside the coroutine, so resolving does not block the caller.
            val file = UriFileResolver.resolveFile(context, uri)
            uploadAsync(file, onUploadingListener)
        }
        job?.start()
    }

    /**
     * Upload async work on background thread
     *
     * @param file of type [File] to be uploaded
     */
    @WorkerThread
    private suspend fun uploadAsync(file: File, onUploadingListener: Uploader.OnUploadingListener) {
        if (call != null) return

        // The path is stored so cancel() can delete the file even before the HTTP call exists.
        absolutePath = file.absolutePath

        // The policy is fetched before any body is built. If it is null, nothing is uploaded and
        // the file is deleted unless keepFile is set.
        val requestPolicy = AmazonTransferPolicyRequest().upload(credentials, uploadType, environment)

        if (requestPolicy == null) {
            if (!keepFile)
                UriFileResolver.deleteFile(file)
            onUploadingListener.onFailure(uuid, uploadType, "Failed to parse policy!")
            uploading = false
            return
        }

        runCatching {
            // The extension is the media subtype, for example image/png gives "png". It is
            // appended to both the object key and the reported URL.
            val extension = file.getMediaType().subtype()
            val progressRequestBody = ProgressRequestBody(RequestBody.create(file.getMediaType(), file), this@UploadTask)

            var body = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("key", "${requestPolicy.id}.${extension}")
                    .addFormDataPart("Policy", requestPolicy.policy)

            // The policy headers are sent as form fields. The file part is added last because S3
            // POST uploads ignore fields placed after the file.
            requestPolicy.headers.forEach { (name, value) ->
                body.addFormDataPart(name, value)
            }

            body
                    .addFormDataPart("Cache-Control", "max-age=86400")
                    .addFormDataPart("Content-Type", "multipart/form-data")
                    .addFormDataPart("file", file.name, progressRequestBody)

            val request = Request.Builder().url(requestPolicy.endpoint).post(body.build()).build()

            // call is assigned before execute so that cancel() can abort the blocking request. The
            // resulting exception then lands in onFailure.
            call = (PrivatorSDK.instance!! as PrivatorSDK).httpStack.newCall(request)

            val response = call!!.execute()

            // The file is deleted as soon as any response arrives, whether it succeeded or not.
            if (!keepFile)
                UriFileResolver.deleteFile(file)

            if (!uploading) {
                response.close()
            } else if (response.isSuccessful) {
                response.close()
                onUploadingListener.onSuccess(uuid, uploadType, "${requestPolicy.completeUrl}.${extension}", requestPolicy.userUploadId)
            } else {
                // On an HTTP error, the raw response body text becomes the failure reason.
                val responseBody = response.body()!!.string()
                onUploadingListener.onFailure(uuid, uploadType, responseBody)
            }
        }.onFailure {
            if (!keepFile)
                UriFileResolver.deleteFile(file)
            if (uploading)
                onUploadingListener.onFailure(uuid, uploadType, "Upload failed!")
        }

        call = null
        uploading = false
    }

    /**
     * On progress
     *
     * @param bytesWritten The bytes written so far
     * @param contentLength The total size to write
     */
    override fun onProgress(bytesWritten: Long, contentLength: Long) {
        // 512 of 2048 bytes gives 25.0. A contentLength of 0 yields NaN or Infinity through float
        // division rather than an exception.
        listener?.onProgress(uuid, uploadType, (bytesWritten.toFloat() / contentLength) * 100)
    }

    /**
     * Cancels upload task if upload is running
     */
    override fun cancel() {
        // This has no effect unless an upload is in progress.
        if (!uploading) return

        job?.cancel()
        call?.cancel()
        // If cancel runs before uploadAsync stored the path, absolutePath is still null and no
        // file is deleted.
        with(absolutePath) {
            if (!keepFile && this != null)
                UriFileResolver.deleteFile(this)
        }
        // The listener is notified synchronously on the thread calling cancel.
        listener?.onCancel(uuid, uploadType)
        uploading = false
    }
}
