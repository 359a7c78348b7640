/*
 * Holds the call screen's sharing state and ties each feature's life to the call. actions filters
 * the intent's requests by the modules the SDK has, onCallStarted binds file sharing and the
 * whiteboard to the first call it gets, and release undoes that. A file share goes from the
 * picker's broadcast to an upload with the call's host token, then through the Uploader callbacks,
 * to an announcement under the user's alias. Screen sharing creates a capturer and a second
 * publisher in the room; isScreenShared follows that publisher, and stopScreenSharing tears it
 * down.
 */
package com.privator.android_sdk.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import app.capture.screen.ScreenPermissionDialogFragment
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.R
import com.privator.android_sdk.activities.FilePickActivity
import com.privator.android_sdk.call.PrivatorCallActivity.CallAction
import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.android_sdk.file_sharing.FileSharingCallDirector
import com.privator.android_sdk.file_sharing.file_sharing_center.transfer.upload.UploadTask
import com.privator.android_sdk.file_sharing.file_sharing_center.transfer.upload.UploadType
import com.privator.android_sdk.file_sharing.file_sharing_center.transfer.upload.Uploader
import com.privator.android_sdk.intent.CALL_WITH_FILE_SHARING_CAPABILITY_KEY
import com.privator.android_sdk.intent.CALL_WITH_SCREEN_SHARING_CAPABILITY_KEY
import com.privator.android_sdk.intent.CALL_WITH_WHITEBOARD_CAPABILITY_KEY
import com.privator.android_sdk.notification.PrivatorNotificator
import com.privator.android_sdk.screen_sharing.lifecycle.ScreenCaptureLifecycleController
import com.privator.android_sdk.screen_sharing.model.ScreenShareInfo
import com.privator.android_sdk.screen_sharing.notification.ScreenShareForegroundService
import com.privator.android_sdk.whiteboard.collaboration_center.WhiteboardDialog
import com.privator.communication_center.call.Call
import com.privator.core_av.Stream
import com.privator.core_av.capturer.Capturer
import com.privator.core_av.capturer.CapturerException
import com.privator.core_av.capturer.CapturerObserver
import com.privator.core_av.capturer.ScreenCapturer
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.capturer
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.screen.ScreenFrameProvider
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomUser

/**
 * What a call offers beside its streams, for the call screen: files shared in the call (picked with
 * [FilePickActivity], uploaded with the call's host token, announced and received by the call's
 * [FileSharingCallDirector]), the whiteboard ([WhiteboardDialog], bound to the call once it runs) and the screen
 * shared in the call's room, with its ongoing notification.
 */
internal class CallSharing(private val activity: PrivatorCallActivity) : Uploader.OnUploadingListener {

    private val sdk = PrivatorSDK.getInstance() as PrivatorSDK
    private var call: Call? = null
    private var fileSharing: FileSharingCallDirector? = null
    private var upload: Uploader? = null
    private val whiteboard = WhiteboardDialog()
    private var screenPublisher: Publisher? = null
    private var screenCapture: ScreenCaptureLifecycleController? = null

    val isScreenShared get() = screenPublisher != null

    /** The actions the call's intent asks for, of the modules the SDK was set up with, with their labels. */
    fun actions(extras: Bundle): Map<CallAction, Int> = listOfNotNull(
            (CallAction.FILE_SHARING to R.string.privator_call_action_file_sharing)
                    .takeIf { extras.getBoolean(CALL_WITH_FILE_SHARING_CAPABILITY_KEY) && sdk.fileSharingSdk != null },
            (CallAction.WHITEBOARD to R.string.privator_call_action_whiteboard)
                    .takeIf { extras.getBoolean(CALL_WITH_WHITEBOARD_CAPABILITY_KEY) && sdk.whiteboardSdk != null },
            (CallAction.SCREEN_SHARING to R.string.privator_call_action_screen_sharing)
                    .takeIf { extras.getBoolean(CALL_WITH_SCREEN_SHARING_CAPABILITY_KEY) && sdk.screenSharingSdk != null }).toMap()

    /** The call runs: files shared in it are announced, and the whiteboard follows it (it opens when another opens it). */
    fun onCallStarted(call: Call) {
        // Only the first call is bound, so the receiver is registered at most once and the single
        // unregister in release matches it.
        if (this.call != null) return
        this.call = call
        if (sdk.fileSharingSdk != null) {
            fileSharing = FileSharingCallDirector(call)
            val picks = IntentFilter(FilePickActivity.ACTION_FILE_PICK)
            // On Android 13 and later the receiver is registered as not exported, so only
            // broadcasts from this app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.registerReceiver(filePicked, picks, Context.RECEIVER_NOT_EXPORTED)
            else activity.registerReceiver(filePicked, picks)
        }
        // The whiteboard is tied to the call here, so openWhiteboard has a call ID to open a
        // session for.
        if (sdk.whiteboardSdk != null) whiteboard.showForCall(activity, call, call.callID)
    }

    fun shareFile() = FilePickActivity.start(activity)

    /** The file picked is uploaded, then announced in the call. */
    private val filePicked = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val uri = intent.getParcelableExtra<Uri>("fileUri") ?: return
            val hostToken = call?.hostToken ?: return
            // The task is kept in upload so release can cancel it; the success, failure and cancel
            // callbacks clear it again.
            upload = UploadTask(hostToken, UploadType.FILE_UPLOAD, sdk.environment).apply { upload(context.applicationContext, uri, false, this@CallSharing) }
        }
    }

    override fun onSuccess(id: String, uploadType: UploadType, url: String, userUploadId: String) {
        upload = null
        // The uploaded file's URL is announced under the user's alias; with no alias, or no file
        // sharing director, nothing is sent.
        PrivatorSDKClient.getInstance().myAlias?.let { fileSharing?.shareFile(url, it) }
    }

    override fun onFailure(id: String, uploadType: UploadType, reason: String) {
        upload = null
        // runOnUiThread puts the toast on the main thread, whatever thread reports the failure.
        activity.runOnUiThread { Toast.makeText(activity, R.string.privator_file_upload_error_title, Toast.LENGTH_LONG).show() }
    }

    override fun onProgress(id: String, uploadType: UploadType, percentage: Float) = Unit

    override fun onCancel(id: String, uploadType: UploadType) {
        upload = null
    }

    fun openWhiteboard() {
        call?.let { whiteboard.showForSession(activity, it.callID) }
    }

    /** Publishes the screen in [room] once the user agrees to its capture, and shows that it is shared. */
    fun startScreenSharing(room: Room) {
        // One screen share at a time: the publisher field doubles as the flag.
        if (screenPublisher != null) return
        val capturer = capturer<ScreenCapturer>(activity) { video = screen() }
        // The observer is added before start, so a refused or failed capture reaches
        // stopScreenSharing.
        capturer.addCapturerObserver(screenCapturerObserver)
        capturer.start()
        // The screen goes out as a publisher of its own, under the same alias as the camera's
        // publisher.
        screenPublisher = room.create(RoomUser(userAlias = PrivatorSDKClient.getInstance().myAlias)).setCapturer(capturer).also { room.publish(it) }
        // Kept so that stopScreenSharing can unregister the callbacks registered here.
        screenCapture = ScreenCaptureLifecycleController(capturer).apply { registerLifecycleCallbacks() }
        val (width, height) = ScreenPermissionDialogFragment.getScreenSize(activity)
        PrivatorNotificator.showOngoingScreenSharingNotification(activity.applicationContext, ScreenShareInfo(width, height), null,
                activity.getString(R.string.privator_screen_sharing_title), activity.getString(R.string.privator_screen_sharing_text))
    }

    fun stopScreenSharing(room: Room?) {
        // Cleared first, so any later call, such as one from the capturer error observer after a
        // manual stop, returns here.
        val publisher = screenPublisher ?: return
        screenPublisher = null
        screenCapture?.unregisterLifecycleCallbacks()
        screenCapture = null
        // Read before unpublishing, so the capturer can still be destroyed once the publisher has
        // left the room; with a null room it is destroyed without unpublishing.
        val capturer = publisher.capturer
        room?.unpublish(publisher)
        capturer?.destroy()
        ScreenShareForegroundService.stopForegroundService()
    }

    /** A capture the user refused, or that failed, ends the sharing. */
    private val screenCapturerObserver = object : CapturerObserver<VideoController<ScreenFrameProvider, FrameDispatcher>, AudioController> {
        // Goes through the activity rather than straight to stopScreenSharing here, so the screen
        // sharing button is reset too; runOnUiThread covers any thread that reports the error.
        override fun onCapturerError(capturer: Capturer<VideoController<ScreenFrameProvider, FrameDispatcher>, AudioController>, error: CapturerException) =
                activity.runOnUiThread { activity.stopScreenSharing() }

        override fun onCapturerPaused(capturer: Capturer<VideoController<ScreenFrameProvider, FrameDispatcher>, AudioController>) = Unit
        override fun onCapturerDestroyed(capturer: Capturer<VideoController<ScreenFrameProvider, FrameDispatcher>, AudioController>) = Unit
        override fun onCapturerResumed(capturer: Capturer<VideoController<ScreenFrameProvider, FrameDispatcher>, AudioController>) = Unit
        override fun onCapturerStarted(capturer: Capturer<VideoController<ScreenFrameProvider, FrameDispatcher>, AudioController>, stream: Stream) = Unit
    }

    fun release(room: Room?) {
        // The activity's onDestroy calls this before it leaves the room, so the screen publisher
        // can still be unpublished.
        stopScreenSharing(room)
        upload?.cancel()
        whiteboard.release()
        // The director exists only when the receiver was registered, so both are undone together;
        // unregistering a receiver that was never registered would throw.
        fileSharing?.let {
            activity.unregisterReceiver(filePicked)
            it.getCall().removeCustomEventObserver(it)
        }
        fileSharing = null
    }
}
