/*
 * Wraps a bottom sheet that hosts a whiteboard web view for the ongoing call and lets the user add
 * an image to it by picking, compressing and uploading a file. WhiteboardDialog holds at most one
 * WhiteboardBottomSheet, creates it lazily in show, showForSession or showForCall, and forgets it
 * in release. The sheet builds its WhiteboardView once in attachWhiteboard and keeps it across
 * view recreation. Its WebViewClient sets the loadFailed and pageLoaded flags, which decide
 * whether the web view or a reload error layout fills index 1 of the root layout. Images flow from
 * the picker result to a MediaCompressionTask reported through TaskResultReceiver, then to an
 * UploadTask whose callbacks drive the upload progress layout and finally pass the URL to the
 * whiteboard.
 */
package com.privator.android_sdk.whiteboard.collaboration_center

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.R
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.file_sharing.file_sharing_center.transfer.upload.UploadTask
import com.privator.android_sdk.file_sharing.file_sharing_center.transfer.upload.UploadType
import com.privator.android_sdk.file_sharing.file_sharing_center.transfer.upload.Uploader
import com.privator.android_sdk.media.compression.MediaCompressionTask
import com.privator.android_sdk.tasks.taskservice.ServiceTask
import com.privator.android_sdk.tasks.taskservice.TaskResultCallback
import com.privator.android_sdk.tasks.taskservice.TaskResultReceiver
import com.privator.android_sdk.whiteboard.collaboration_center.logging.PickerImageEngine
import com.privator.communication_center.call.Call
import com.privator.communication_center.call_client.CallClient
import com.privator.sdk_design.bottom_sheet.PrivatorBottomSheetDialog
import com.privator.sdk_design.dialogs.PrivatorDialog
import com.privator.sdk_design.extensions.cancelPulse
import com.privator.sdk_design.extensions.getCallThemeAttribute
import com.privator.sdk_design.extensions.pulse
import com.privator.sdk_design.whiteboard.layout.PrivatorWhiteboardUploadProgressLayout
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType

import java.io.File
import java.lang.ref.WeakReference

/**
 * Holder that owns the single bottom sheet instance and forwards lifecycle and permission calls to
 * it.
 */
internal class WhiteboardDialog : PrivatorDialog<WhiteboardDialog.WhiteboardBottomSheet?> {
    /**
     * Used as the fragment tag; the sheet's own open() callback repeats the same string literal.
     */
    override val id = "privatorWhiteBoardDialog"
    override var dialog: WhiteboardBottomSheet? = null

    constructor() {}
    override fun show(activity: FragmentActivity) {
        // Because && binds tighter than ||, this shows when there is no sheet yet, or when it is
        // neither visible nor added, so a sheet already in the fragment manager is not added
        // twice.
        if (dialog == null || !dialog!!.isVisible && !dialog!!.isAdded) {
            if (dialog == null) dialog = WhiteboardBottomSheet()
            dialog!!.show(activity.supportFragmentManager, id)
            // Runs the add transaction now, so isAdded is already true if show is called again
            // immediately.
            activity.supportFragmentManager.executePendingTransactions()
        }
    }

    fun showForSession(activity: FragmentActivity, sessionId: String): WhiteboardDialog {
        if (dialog == null || !dialog!!.isVisible && !dialog!!.isAdded) {
            if (dialog == null) dialog = WhiteboardBottomSheet()
            // A fresh Bundle replaces any earlier arguments; the sheet reads the session id from
            // it in onViewCreated.
            dialog!!.arguments = Bundle()
            dialog!!.arguments!!.putString(WhiteboardBottomSheet.SESSION_ID_KEY, sessionId)
            show(activity)
        }
        return this
    }

    /**
     * Creates and binds the whiteboard without showing the sheet; the sheet appears later when the
     * whiteboard calls the listener's open().
     */
    fun showForCall(activity: FragmentActivity, call: Call, sessionId: String) {
        if (dialog == null) dialog = WhiteboardBottomSheet()
        dialog!!.attachWhiteboard(activity, call, sessionId)
    }

    /**
     * Destroys the sheet's web view and drops the reference, so the next show builds a new sheet.
     */
    fun release() {
        if (dialog != null) dialog!!.destroyWhiteboard()
        dialog = null
    }

    fun handlePermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (dialog != null) dialog!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The sheet keeps the whiteboard view and upload state in fields so they survive onCreateView
     * being called again after a dismiss.
     */
    class WhiteboardBottomSheet : PrivatorBottomSheetDialog(), TaskResultCallback, Uploader.OnUploadingListener {
        private var whiteboardView: WhiteboardView? = null
        private var rootLayout: RelativeLayout? = null
        private var reloadErrorLayout: ConstraintLayout? = null
        private var toolbar: Toolbar? = null
        private var loadingBar: ProgressBar? = null
        private var uploadProgressLayout: PrivatorWhiteboardUploadProgressLayout? = null
        /**
         * Set by onReceivedError and cleared by onPageStarted; when onPageFinished runs, it picks
         * between the error layout and the web view.
         */
        private var loadFailed = false
        var pageLoaded = false
        /**
         * Non-null only while the reload button spin should continue; setting it to null stops the
         * loop at the end of the current turn.
         */
        private var retryAction: Runnable? = null
        /**
         * Held weakly because the sheet can outlive the activity that attached it.
         */
        private var activityRef: WeakReference<FragmentActivity>? = null
        private var sessionId: String? = null
        private var uploadTask: Uploader? = null
        private var uploadId: String? = null
        private var uploadProgress = 0f
        /**
         * Taken from the call in attachWhiteboard and passed to each UploadTask.
         */
        private var hostToken: String = ""
        var focusedView: View? = null
        private var addMenuItem: MenuItem? = null
        private var permissionDialog: AlertDialog? = null
        /**
         * Lets the whiteboard open the sheet itself and report load results by enabling the add
         * menu item or showing the error layout.
         */
        private var whiteboardListener: WhiteboardView.WhiteboardViewListener = object : WhiteboardView.WhiteboardViewListener {
            override fun open() {
                // Here, dialog is the DialogFragment's own dialog, not the outer holder's field.
                if (!isVisible && (dialog == null || !dialog!!.isShowing)) {
                    val activity = if (activityRef == null) null else activityRef!!.get()
                    show((activity?.supportFragmentManager)!!, "privatorWhiteBoardDialog")
                }
            }

            override fun onLoaded() {
                if (addMenuItem != null) addMenuItem!!.isEnabled = true
            }

            override fun onError() {
                if (addMenuItem != null) addMenuItem!!.isEnabled = false
                showReloadError(requireActivity())
            }
        }
        private val focusListener = ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, newFocus ->
            val activity = PrivatorCallActivity.instance
            // The highlight moves only when there is no call activity or that activity reports a
            // pending touch.
            if (activity == null || activity.hasPendingTouch()) {
                clearHighlight(oldFocus)
                highlightFocusedView()
            }
        }
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Applies the dialog style resolved from the call theme attribute.
            setStyle(STYLE_NO_TITLE, requireContext().getCallThemeAttribute(com.privator.sdk_design.R.styleable.PrivatorSDKDesign_Theme_Call_privator_whiteboardDialogStyle))
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            rootLayout = inflater.inflate(R.layout.privator_dialog_whiteboard, container) as RelativeLayout
            toolbar = rootLayout!!.findViewById(R.id.toolbar)
            loadingBar = rootLayout!!.findViewById(R.id.progressBar)
            // Removed again in dismiss, so the listener does not stay on a discarded view tree.
            rootLayout!!.viewTreeObserver.addOnGlobalFocusChangeListener(focusListener)
            return rootLayout
        }

        override fun onViewStateRestored(savedInstanceState: Bundle?) {
            super.onViewStateRestored(savedInstanceState)
            if (savedInstanceState != null) {
                // The web view is created before the view, so its state can be restored whenever
                // it already exists.
                if (null != whiteboardView) whiteboardView!!.restoreState(savedInstanceState)
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Uses the argument from showForSession when present, otherwise the id stored by an
            // earlier attachWhiteboard.
            sessionId = arguments?.getString(SESSION_ID_KEY) ?: sessionId
            // With no ongoing call there is nothing to bind, so the sheet closes immediately.
            if (CallClient.getInstance().ongoingCall == null) {
                dismiss()
                return
            }
            val activity = (if (activityRef == null) null else activityRef!!.get()) ?: requireActivity()
            if (activity != null) attachWhiteboard(activity, CallClient.getInstance().ongoingCall!!, sessionId!!)
            // Restores whichever of the error layout or the web view matches the last load
            // outcome.
            if (loadFailed) showReloadError(requireActivity()) else reattachWebView()
            uploadProgressLayout = view.findViewById(R.id.upload_progress)
            // When the page has not loaded yet, a chrome client shows the bar while progress is
            // below 100 and hides it at exactly 100.
            if (pageLoaded) loadingBar!!.visibility = View.GONE else whiteboardView!!.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, prog: Int) {
                    if (null == loadingBar) return
                    if (loadingBar!!.visibility == View.GONE && prog < 100) loadingBar!!.visibility = View.VISIBLE
                    if (prog != 100) return
                    loadingBar!!.visibility = View.GONE
                }
            }
            toolbar!!.inflateMenu(R.menu.whiteboard_menu)
            addMenuItem = toolbar!!.menu.findItem(R.id.add)
            // Adding images is allowed only once the whiteboard reports LOADED; onLoaded and
            // onError toggle this later.
            addMenuItem!!.isEnabled = whiteboardView!!.status === WhiteboardView.WhiteboardState.LOADED
            // Every menu item leads to the permission-checked picker, regardless of which item was
            // tapped.
            toolbar!!.setOnMenuItemClickListener { item: MenuItem? ->
                showMediaPickerWithPermissionCheck()
                true
            }
            toolbar!!.setNavigationOnClickListener { dismiss() }
        }

        /**
         * We want to highlight the current focused item, in the whiteboard only one per time
         */
        private fun highlightFocusedView() {
            val newFocus = rootLayout!!.findFocus()
            // From API 23 any view supports a foreground drawable, so the highlight is an overlay;
            // older versions fall back to a pulse animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (focusedView != null) focusedView!!.foreground = null
                if (newFocus != null) newFocus.foreground = ContextCompat.getDrawable(rootLayout!!.context, R.drawable.privator_highlight_foreground)
            } else {
                if (focusedView != null) focusedView!!.cancelPulse()
                newFocus?.pulse()
            }
            // Remembered so the next focus change can remove this view's highlight.
            focusedView = newFocus
        }

        /**
         * Removes the highlight from the view that lost the focus
         */
        private fun clearHighlight(view: View?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (view != null) view.foreground = null
            } else if (view != null) view.cancelPulse()
        }

        override fun onDismiss(dialog: DialogInterface) {
            // Closes the permission dialog and tells the whiteboard the sheet went away before the
            // fragment finishes dismissing.
            if (permissionDialog != null) permissionDialog!!.dismiss()
            if (whiteboardView != null) whiteboardView!!.dismiss()
            super.onDismiss(dialog)
        }

        override fun dismiss() {
            // Clears the reload layout and retry loop first, so no spin animation keeps running on
            // a removed view.
            removeReloadLayout()
            focusedView = null
            rootLayout?.viewTreeObserver?.removeOnGlobalFocusChangeListener(focusListener)
            super.dismiss()
        }

        private fun removeReloadLayout() {
            // Stops any running spin loop even when there is no layout to remove.
            retryAction = null
            if (null == rootLayout || null == reloadErrorLayout) return
            // Cancels any animation still on the reload button before the layout is dropped.
            reloadErrorLayout!!.findViewById<View>(R.id.privator_reload_button)?.clearAnimation()
            rootLayout!!.removeView(reloadErrorLayout)
            reloadErrorLayout = null
        }

        /**
         * When returning from a load error we need to attach the whiteboard layout if necessary
         */
        private fun reattachWebView() {
            if (null == rootLayout || null == whiteboardView) return
            removeReloadLayout()
            // A view can have only one parent, so it is detached from any earlier root before it
            // is added here.
            if (whiteboardView!!.parent != null) (whiteboardView!!.parent as ViewGroup?)!!.removeView(whiteboardView)
            val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.BELOW, toolbar!!.id)
            }
            // Index 1 is the same slot the error layout uses, so the two replace each other in
            // place; the rules place the view below the toolbar, filling the rest.
            rootLayout!!.addView(whiteboardView, 1, layoutParams)
        }

        private var webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                pageLoaded = true
                // The error flag was set during this load, so the error layout stays or appears
                // instead of the page.
                if (loadFailed) {
                    showReloadError(requireActivity())
                } else reattachWebView()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Each new load starts clean; a later onReceivedError marks it failed before
                // onPageFinished.
                loadFailed = false
                pageLoaded = false
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                loadFailed = true
            }
        }

        /**
         * Attach the whiteboard layout instance if necessary
         */
        fun attachWhiteboard(activity: FragmentActivity, call: Call, sessionId: String) {
            activityRef = WeakReference(activity)
            this.sessionId = sessionId
            if (whiteboardView == null) {
                // Built with the application context so the view is not tied to a single activity;
                // it is reused until destroyWhiteboard.
                whiteboardView = WhiteboardView(activity.applicationContext).apply {
                    webViewClient = this@WhiteboardBottomSheet.webViewClient
                    whiteboardViewListener = whiteboardListener
                }
            }
            hostToken = call.hostToken!!
            // Binding happens only once per view, even if attach is called again on each
            // onViewCreated.
            if (!whiteboardView!!.isBinded) whiteboardView!!.bind(activity, call, sessionId)
        }

        /**
         * Show a reloadable error view
         */
        private fun showReloadError(context: Context) {
            if (null == rootLayout) return
            // The layout already exists, which means a retry just ended: stop the loop and finish
            // the current turn. For example, at rotation 450, 450 % 360 is 90, so the button turns
            // 270 more to a whole turn.
            if (reloadErrorLayout != null) {
                retryAction = null
                reloadErrorLayout!!.findViewById<View>(R.id.privator_reload_button).also {
                    val rotation = 360 - (it.rotation % 360)
                    it.animate()
                            .rotationBy(rotation)
                            .setDuration(300)
                            .setInterpolator(LinearInterpolator()).start()
                }
                return
            }
            val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.BELOW, toolbar!!.id)
            }
            loadingBar!!.visibility = View.GONE
            // The error layout takes the web view's place; reattachWebView puts it back.
            rootLayout!!.removeView(whiteboardView!!)
            reloadErrorLayout = LayoutInflater.from(context).inflate(R.layout.privator_whiteboard_loading_error, null) as ConstraintLayout
            reloadErrorLayout!!.setOnClickListener { v: View ->
                if (!pageLoaded) return@setOnClickListener
                // Spins the button 360 degrees per 300 ms and schedules itself again at the end of
                // each turn until retryAction is cleared.
                retryAction = object : Runnable {
                    override fun run() {
                        if (retryAction == null) return
                        reloadErrorLayout!!.findViewById<View>(R.id.privator_reload_button).animate()
                                .rotationBy(360f)
                                .withEndAction(this)
                                .setDuration(300)
                                .setInterpolator(LinearInterpolator()).start()
                    }
                }
                v.findViewById<View>(R.id.privator_reload_button).performClick()
                retryAction!!.run()
                // Reloading later ends in onPageFinished, which either stops the spin through
                // showReloadError or removes the layout through reattachWebView.
                whiteboardView!!.reInit()
            }
            rootLayout!!.addView(reloadErrorLayout, 1, layoutParams)
        }

        fun openMediaPicker() {
            // Opens a picker limited to one still or animated image, with no camera capture; the
            // choice returns to onActivityResult with PICK_REQUEST_CODE.
            Matisse.from(this)
                    .choose(MimeType.of(MimeType.PNG, MimeType.BMP, MimeType.GIF, MimeType.JPEG, MimeType.WEBP), false)
                    .capture(false)
                    .maxSelectable(1)
                    .imageEngine(PickerImageEngine())
                    .theme(R.style.Matisse_Dracula)
                    .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.privator_picker_grid_size))
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .thumbnailScale(0.5f)
                    .forResult(PICK_REQUEST_CODE)
        }

        @SuppressLint("NeedOnRequestPermissionsResult")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            // Then passes only the code and grant results on to the two-argument overload.
            onRequestPermissionsResult(requestCode, grantResults)
        }

        fun showPermissionDialog() {
            // Stored so onDismiss can close it together with the sheet.
            permissionDialog = AlertDialog.Builder(context!!)
                    .setTitle(R.string.privator_read_media_permissions)
                    .setMessage(R.string.privator_image_permission_required_message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.button_ok, DismissClickListener)
                    .show()
        }

        override fun onPause() {
            super.onPause()
            // Unregistering is paired with register in onResume; any failure here is ignored, so
            // pausing never throws.
            try {
                taskServiceBinder.unregister(context!!)
            } catch (t: Throwable) {
            }
        }

        override fun onResume() {
            super.onResume()
            // Any progress or error banner from before the pause is hidden when the sheet resumes.
            uploadProgressLayout?.visibility = View.GONE
            taskServiceBinder.register(context!!)
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            if (requestCode == PICK_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                // The picker allows one selection, so the first URI is the chosen image.
                val result = Matisse.obtainResult(data)!![0]
                // Compression runs as a service task tagged WHITEBOARD_TASK. onSuccess and
                // onError match on that tag.
                val compressTask: ServiceTask = MediaCompressionTask(WHITEBOARD_TASK, result.toString())
                compressTask.start(context!!)
                val title = getString(R.string.privator_file_compress_ongoing_title)
                val subtitle = getString(R.string.privator_file_compress_ongoing_subtitle)
                // Starts the banner at 0 percent; onSuccess moves it to 10 once compression
                // finishes.
                showProgress(title, subtitle, 0f)
            }
        }

        fun destroyWhiteboard() {
            // Teardown order: detach views, unbind and destroy the web view, dismiss if shown,
            // clear references, then cancel any upload in progress.
            rootLayout?.removeAllViews()
            whiteboardView?.unbind()
            whiteboardView?.destroy()
            // Only a sheet that was shown is dismissed, and it goes even once the activity has saved its state.
            if (isAdded) dismissAllowingStateLoss()
            loadingBar = null
            toolbar = null
            rootLayout = null
            whiteboardView = null
            if (uploadTask != null) uploadTask!!.cancel()
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        /**
         * Delivers service task results to this sheet's onSuccess and onError while registered.
         */
        private val taskServiceBinder = TaskResultReceiver(this)
        /**
         * Bottom sheet state callbacks take no action here.
         */
        override fun onSlide(offset: Float) {}
        override fun onCollapsed() {}
        override fun onExpanded() {}
        override fun onStateChanged(newState: Int) {}
        override fun onDialogWillShow() {}
        override fun onSuccess(context: Context, taskClass: String, data: Bundle) {
            // Only compression results tagged with WHITEBOARD_TASK are handled; other tasks
            // sharing the receiver are ignored.
            if (MediaCompressionTask::class.java.name == taskClass && WHITEBOARD_TASK == data.getString("task_id")) {
                val outPath = data.getString("media_path")
                // Uploads the compressed file with the call's host token to the SDK's configured
                // environment, reporting to this sheet.
                uploadTask = UploadTask(hostToken,
                        UploadType.WHITEBOARD, (PrivatorSDK.getInstance() as PrivatorSDK).environment)
                uploadTask!!.upload(File(outPath!!), false, this)
                val title = getString(R.string.privator_file_upload_ongoing_title)
                val subtitle = getString(R.string.privator_file_upload_ongoing_subtitle)
                showProgress(title, subtitle, 10f)
            }
        }

        override fun onError(context: Context, taskClass: String, data: Bundle, exception: Throwable) {
            if (MediaCompressionTask::class.java.name == taskClass && WHITEBOARD_TASK == data.getString("task_id")) {
                val title = getString(R.string.privator_file_upload_compress_error_title)
                val subtitle = getString(R.string.privator_file_upload_compress_error_subtitle)
                showError(title, subtitle)
            }
        }

        override fun onSuccess(id: String, uploadType: UploadType, url: String, userUploadId: String) {
            // Upload callbacks are posted to the activity's UI thread; if lifecycleActivity is
            // null, the result is dropped.
            lifecycleActivity?.runOnUiThread {
                uploadTask = null
                uploadId = null
                // Passes the uploaded file's URL to the whiteboard, then resets upload state and
                // hides the banner.
                whiteboardView?.uploadFile(url, false)
                uploadProgress = 0f
                uploadProgressLayout?.visibility = View.GONE
            }
        }

        override fun onFailure(id: String, uploadType: UploadType, reason: String) {
            lifecycleActivity?.runOnUiThread {
                val title = getString(R.string.privator_file_upload_error_title)
                val subtitle = getString(R.string.privator_file_upload_error_subtitle)
                showError(title, subtitle)
                // The task and id are cleared so a new pick starts a fresh upload.
                uploadTask = null
                uploadId = null
                uploadProgress = 0f
            }
        }

        override fun onProgress(id: String, uploadType: UploadType, progress: Float) {
            lifecycleActivity?.runOnUiThread {
                uploadProgress = progress
                updateProgress(progress)
            }
        }

        override fun onCancel(id: String, uploadType: UploadType) {
            lifecycleActivity?.runOnUiThread {
                val title = getString(R.string.privator_file_upload_canceled_title)
                val subtitle = getString(R.string.privator_file_upload_canceled_subtitle)
                showError(title, subtitle)
                uploadTask = null
                uploadId = null
                uploadProgress = 0f
            }
        }

        private fun updateProgress(percentage: Float) {
            // The float is truncated for the bar and the label, so 42.7 is shown as 42.
            uploadProgressLayout?.progressBar?.setProgressCompat(percentage.toInt(), true)
            uploadProgressLayout?.progressText?.text = resources.getString(R.string.privator_file_upload_percentage, percentage.toInt())
        }

        private fun showProgress(title: String, subtitle: String, percentage: Float) {
            uploadProgressLayout?.visibility = View.VISIBLE
            // Switches the banner back out of error mode, because it may still show an earlier
            // error.
            uploadProgressLayout?.setErrorOccurred(false)
            uploadProgressLayout?.progressTitle?.text = title
            uploadProgressLayout?.progressSubtitle?.text = subtitle
            updateProgress(percentage)
        }

        private fun showError(title: String, subtitle: String) {
            uploadProgressLayout?.visibility = View.VISIBLE
            uploadProgressLayout?.setErrorOccurred(true)
            uploadProgressLayout?.progressTitle?.text = title
            uploadProgressLayout?.progressSubtitle?.text = subtitle
            // The percentage text is cleared, since an error has no progress to show.
            uploadProgressLayout?.progressText?.text = ""
            // The error banner hides itself after 3000 ms, unless the layout is gone by then.
            uploadProgressLayout?.postDelayed({ uploadProgressLayout?.visibility = View.GONE }, 3000)
        }

        companion object {
            /**
             * Tag compared with the "task_id" entry in task result bundles.
             */
            const val WHITEBOARD_TASK = "Whiteboard"
            const val SESSION_ID_KEY = "session_id"
            /**
             * Matches the picker's forResult call with the check in onActivityResult.
             */
            const val PICK_REQUEST_CODE = 123
        }
    }
}
