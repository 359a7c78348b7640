/*
 * Carries file-sharing announcements over a call's custom-event channel. Building the director
 * registers it as an observer on the call. shareFile sends an "upload:new" event holding the file
 * URL and the alias. onEventReceived parses incoming events of that name, looks up the sender's
 * display details in a background coroutine and then shows a download notification. Parsing and
 * casting failures on the receive path are swallowed.
 */
package com.privator.android_sdk.file_sharing

import android.webkit.MimeTypeMap

import com.privator.android_sdk.PrivatorComponent
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.FormatContext
import com.privator.android_sdk.R
import com.privator.android_sdk.file_sharing.file_sharing_center.networking.models.FileUploaded
import com.privator.android_sdk.file_sharing.model.FileInfo
import com.privator.android_sdk.notification.PrivatorNotificator
import com.privator.android_sdk.utils.provider.UserContactManager
import com.privator.android_sdk.utils.provider.UserDetailsFormatterImpl
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.OnCustomEventObserver

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class FileSharingCallDirector(private val call: Call) : OnCustomEventObserver {

    companion object {
        const val UPLOAD_EVENT_NAME = "upload:new"
    }

    /**
     * The `!!` throws if the SDK instance does not exist yet, so a director can only be built
     * after the SDK is set up.
     */
    private val sdk = PrivatorSDK.getInstance()!! as PrivatorSDK
    /**
     * The only event name this observer declares interest in.
     */
    override val eventNames = listOf(UPLOAD_EVENT_NAME)

    fun getCall() = call


    init {
        // Registration happens during construction, so events can arrive as soon as the object
        // exists.
        call.addCustomEventObserver(this)
    }

    private fun getFileExtension(url: String): String? = MimeTypeMap.getFileExtensionFromUrl(url)

    /**
     * If MimeTypeMap knows no type for the extension, the raw extension is returned instead. If no
     * extension can be parsed, the result is an empty string.
     */
    private fun getMimeType(url: String): String = getFileExtension(url).orEmpty().let { extension ->
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: extension
    }

    override fun onEventReceived(event: CustomEvent) {
        try {
            // Expects the event data to be an array whose first element is a JSONObject. Any other
            // shape throws and is ignored by the catch below.
            val jsonObject = (event.data as Array<*>)[0] as JSONObject
            val jsonString = jsonObject.toString()
            when (event.eventName) {
                UPLOAD_EVENT_NAME -> {
                    val uploadNotification = sdk.gson.fromJson(jsonString, FileUploaded::class.java)
                    // The alias wins, and senderName is used only when the alias is null.
                    val userAlias = uploadNotification.userAlias ?: uploadNotification.senderName
                    // The event carries only a URL, so the name is left empty and the size is
                    // zero.
                    val fileInfo = FileInfo("", getMimeType(uploadNotification.url), 0, uploadNotification.url, userAlias)
                    val formatContext = FormatContext(PrivatorComponent.FileSharingComponent, true)
                    val formatter = sdk.userDetailsFormatter ?: UserDetailsFormatterImpl()

                    GlobalScope.launch {
                        // Cancels any pending lookup under the same key first, so repeated
                        // announcements from one sender do not stack fetches.
                        UserContactManager.cancelFetch("download$userAlias")
                        val users = UserContactManager.fetchUsersDetails("download$userAlias", listOf(userAlias), 2000)
                        val senderDetails = formatter.format(users.first(), formatContext)

                        PrivatorNotificator.showDownloadNotification(
                                applicationContext = sdk.applicationContext,
                                fileInfo = fileInfo,
                                extras = null,
                                title = sdk.applicationContext.getString(R.string.privator_user_sharing_file, senderDetails),
                                contentText = sdk.applicationContext.getString(R.string.privator_user_sharing_file_download))
                    }

                }

            }
        } catch (ignored: Throwable) {
        }
    }

    fun shareFile(file: String, userAlias: String) {
        // The alias is written to both userAlias and senderName, so a receiver reading either
        // field gets the same value.
        call.sendCustomEvent(CustomEvent(UPLOAD_EVENT_NAME, JSONObject().put("url", file).put("userAlias", userAlias).put("senderName", userAlias)))
    }

}
