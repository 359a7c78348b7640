/*
 * Hosts the web whiteboard page in a WebView and relays events between that page and a call. The
 * page passes JSON events to whiteboard(), which parses them and posts a block to mainHandler.
 * That block reacts to load and text-editing events and forwards most payloads to the bound call
 * as custom events. Call events come back through onEventReceived into the page's
 * forwardSocketMessage function. Page events are dropped until bind() sets mCall, and unbind()
 * clears the call, listener, queued blocks and dialog; status moves from LOADING to LOADED, or
 * back to UNINITIALIZED on errors, which makes bind() reload.
 */
package com.privator.android_sdk.whiteboard.collaboration_center

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.badoo.mobile.util.WeakHandler
import com.privator.android_sdk.whiteboard.collaboration_center.networking.models.WhiteboardEvent
import com.privator.android_sdk.whiteboard.collaboration_center.networking.models.WhiteboardTextData
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.OnCustomEventObserver
import com.privator.communication_center.call_client.CallClient
import com.privator.sdk_design.whiteboard.dialog.PrivatorWhiteboardTextEditorDialog
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements OnCustomEventObserver so a bound call can deliver its custom events to
 * onEventReceived.
 */
@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
class WhiteboardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : WebView(context, attrs, defStyleAttr), OnCustomEventObserver {

    /**
     * Whiteboard view status
     */
    enum class WhiteboardState {
        /**
         * Kept when no page was loaded at construction, and set after a cache error or a failed
         * payload conversion; bind() reloads the page in this state.
         */
        UNINITIALIZED,
        /**
         * Set in init when the page URL is loaded; reInit() does not set it.
         */
        LOADING,
        /**
         * Set only when the page reports WB_CACHE_DONE.
         */
        LOADED
    }

    /**
     * eventNames collects these constants by reflection, so any new constant whose name starts
     * with WB_ is added to that list, and a constant renamed away from the prefix drops out of it.
     */
    companion object {
        const val WB_APP_READY = "wb:app:ready"
        const val WB_APP_OPEN = "wb:app:open"
        const val WB_USER_DISCONNECTED = "wb:user:disconnected"
        const val WB_CACHE = "wb:get:cache"
        const val WB_CACHE_DONE = "wb:get:cache:done"
        const val WB_CACHE_ERROR = "wb:get:cache:error"
        const val WB_APP_TEXT_NEW = "wb:app:text:new"
        const val WB_APP_TEXT_EDIT = "wb:app:text:edit"
        const val WB_LAYER_ADD_ERROR = "wb:layer:add:error"
        const val WB_LAYER_ADDITEM_ERROR = "wb:addItem:error"
        const val WB_LAYER_EDIT_ERROR = "wb:layer:edit:error"
        const val WB_LAYER_EDITITEM_ERROR = "wb:editItem:error"
        const val WB_ELEMENTS_REMOVE = "wb:elements:remove"
        const val WB_UNDO = "wb:undo"
        const val WB_UNDO_ERROR = "wb:undo:error"
        const val WB_REDO = "wb:redo"
        const val WB_REDO_ERROR = "wb:redo:error"
        const val WB_SELECT_DOWN = "wb:select:down"
        const val WB_SELECT_ROTATE = "wb:select:rotate"
        const val WB_SELECT_DRAG = "wb:select:drag"
        const val WB_SELECT_SCALE = "wb:select:scale"
        const val WB_SELECT_UP = "wb:select:up"
        const val WB_PATH = "wb:path"
        const val WB_PATH_REMOVE = "wb:path:remove"
        const val WB_PATH_REMOVE_ERROR = "wb:path:remove:error"
        const val WB_TEXT_WIDTH = "wb:text:width"
        const val WB_TEXT_SCALE = "wb:text:scale"
        const val WB_TEXT = "wb:text"
        const val WB_TEXT_DOWN = "wb:text:down"
        const val WB_TEXT_DRAG = "wb:text:drag"
        const val WB_TEXT_EDIT = "wb:text:edit"
        const val WB_VIDEO = "wb:video"
        const val WB_LAYER_ADD = "wb:layer:add"
        const val WB_LAYER_EDIT = "wb:layer:edit"
        const val WB_RASTER = "wb:raster"
    }

    /**
     * Created on the first text event and reused after that; unbind() and dismiss() close and drop
     * it, so the next text event builds a new one.
     */
    private var whiteboardTextEditorDialog: PrivatorWhiteboardTextEditorDialog? = null

    /**
     * bind() reads this to decide whether to reload, and page events in whiteboard() change it.
     */
    var status: WhiteboardState = WhiteboardState.UNINITIALIZED
    /**
     * return true if {@link WhiteboardView#bind(FragmentActivity, Call, String)} has been called
     *
     * @return true if {@link WhiteboardView#bind(FragmentActivity, Call, String)} has been called
     */
    var isBinded = false

    /**
     * Non-null only between bind() and unbind(); whiteboard() logs and drops page events while it
     * is null.
     */
    private var mCall: Call? = null

    /**
     * Quoted into the page's init call and sent as sessionId in the WB_CACHE request.
     */
    private var mRoomSessionId: String? = null

    /**
     * Runs every page-event block; unbind(), detaching and child removal clear its queued blocks
     * so they do not run after the view is released.
     */
    private var mainHandler: WeakHandler? = null

    /**
     * Held weakly so the view does not keep the activity alive; once it is cleared, text events
     * open no dialog.
     */
    private var mActivity: WeakReference<FragmentActivity>? = null

    /**
     * Builds a new object with the session user's alias, email, firstName and lastName on each
     * read. The !! throws without a session user, and whiteboard() returns early in that case
     * before it reaches WB_APP_READY.
     */
    private val credentialElement: JsonElement
        get() {
            val instance = CallClient.instance
            val userAlias = instance.sessionUser!!
            val credentials = JsonObject()
            credentials.addProperty("alias", userAlias.userAlias)
            credentials.addProperty("email", userAlias.email)
            credentials.addProperty("firstName", userAlias.firstName)
            credentials.addProperty("lastName", userAlias.lastName)
            return credentials
        }

    /**
     * Whiteboard view listener
     */
    var whiteboardViewListener: WhiteboardViewListener? = null

    init {

        // The page calls whiteboard() through the JavaScript object named Privator.
        addJavascriptInterface(this, "Privator")
        setInitialScale(1)
        val webSettings = settings
        webSettings.setAppCacheEnabled(true)
        webSettings.setDomStorageEnabled(true)
        webSettings.setDatabaseEnabled(true)
        webSettings.displayZoomControls = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.loadWithOverviewMode = true

        webSettings.setAppCachePath(context.getCacheDir().getPath())
        webSettings.allowFileAccess = true
        // Resources come from the network rather than the HTTP cache, so each reload fetches the
        // current page.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.javaScriptEnabled = true
        webSettings.useWideViewPort = true
        // This later call wins, so zoom support ends up off even though built-in zoom controls
        // were turned on above.
        webSettings.setSupportZoom(false)

        mainHandler = WeakHandler()
        // setWebContentsDebuggingEnabled exists only from API 19, hence the check; it is a static
        // switch that affects every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            setWebContentsDebuggingEnabled(false)

        // Without an initialized CollaborationCenter no page loads and status stays UNINITIALIZED,
        // so a later bind() calls reInit() to load it.
        if (CollaborationCenter.initialized) {
            status = WhiteboardState.LOADING
            loadUrl(CollaborationCenter.instance!!.environment!!.url + "/connect/mobile-whiteboard")
        }
    }

    /**
     * Binds the whiteboard to a call
     *
     * @param activity the activity
     * @param call the whiteboard call
     * @param roomSessionId the room session id of call
     */
    fun bind(activity: FragmentActivity, call: Call, roomSessionId: String) {
        // Throws before any field changes, so a rejected call leaves the view unbound.
        if (!CollaborationCenter.initialized)
            throw RuntimeException("CollaborationCenter has not been initialized!!")

        isBinded = true
        mCall = call
        mActivity = WeakReference(activity)
        mRoomSessionId = roomSessionId

        // Registers with the call so it can deliver its custom events to onEventReceived.
        mCall!!.addCustomEventObserver(this)

        // A page that is LOADING or LOADED is kept; only a view that never loaded or hit an error
        // reloads.
        if (status == WhiteboardState.UNINITIALIZED) reInit()
    }

    /**
     * Unbinds the whiteboard from the call
     */
    fun unbind() {
        // Clears the listener first so queued blocks cannot reach it, then removes pending handler
        // blocks, unregisters from the call and closes the dialog; binding again needs a fresh
        // call and activity.
        isBinded = false
        whiteboardViewListener = null
        if (mainHandler != null)
            mainHandler!!.removeCallbacksAndMessages(null)

        if (mCall != null)
            mCall!!.removeCustomEventObserver(this)
        mCall = null

        mActivity = null

        if (whiteboardTextEditorDialog != null)
            whiteboardTextEditorDialog!!.dismiss()
        whiteboardTextEditorDialog = null
    }

    /**
     * Gets the call event names associated to the whiteboard
     */
    override val eventNames: List<String>
        get() {
            // Each WB_ constant is a public static field of this class, so field.get ignores its
            // argument and returns the string value, and any field that throws is skipped. The
            // list holds every WB_ string, in the unspecified order that getDeclaredFields
            // returns.
            val fields = WhiteboardView::class.java.declaredFields
            val eventNames = ArrayList<String>(fields.size)
            for (field in fields) {
                try {
                    if (field.name.startsWith("WB_"))
                        eventNames.add(field.get(field.name).toString())
                } catch (ignored: Throwable) {
                }

            }
            return eventNames
        }

    /**
     * Called by the page's JavaScript on a WebView background thread with one JSON event; parsing
     * runs on that thread and the rest runs in a mainHandler block.
     */
    @JavascriptInterface
    @SuppressWarnings("unusedDeclaration")
    fun whiteboard(event: String) {
        if (mCall != null) {
            val gson = CollaborationCenter.instance!!.gson
            // A malformed string makes fromJson throw here, before anything is posted.
            val `object` = gson.fromJson(event, WhiteboardEvent::class.java)

            if (mainHandler != null) {
                mainHandler!!.post {
                    val instance = CallClient.instance
                    // Drops the event when no user is signed in, which also keeps
                    // credentialElement from throwing.
                    if (instance.sessionUser == null)
                        return@post

                    val customEventJson: JSONObject?
                    val eventType = `object`.eventName

                    // Only WB_APP_READY returns early; every other event, handled here or not,
                    // falls through and is relayed to the call below. For example, WB_CACHE_DONE
                    // sets LOADED and notifies the listener, then still sends its data as a custom
                    // event named wb:get:cache:done.
                    when (eventType) {
                        WB_APP_READY -> {
                            // Calls init with the quoted session id and the credential object,
                            // e.g. init("room-1",{"alias":"a",...}), then asks the call for the
                            // cached board by sending WB_CACHE with that sessionId.
                            loadUrl("javascript:init(" + JSONObject.quote(mRoomSessionId!!) + "," + credentialElement + ")")
                            try {
                                val `object` = JSONObject()
                                `object`.put("sessionId", mRoomSessionId!!)
                                if (mCall != null)
                                    mCall!!.sendCustomEvent(CustomEvent(WB_CACHE, `object`))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            return@post
                        }

                        WB_CACHE_DONE -> {
                            status = WhiteboardState.LOADED
                            if (whiteboardViewListener != null)
                                whiteboardViewListener!!.onLoaded()
                        }

                        WB_CACHE_ERROR -> {
                            status = WhiteboardState.UNINITIALIZED
                            if (whiteboardViewListener != null)
                                whiteboardViewListener!!.onError()
                        }

                        WB_APP_OPEN -> {
                            if (whiteboardViewListener != null)
                                whiteboardViewListener!!.open()
                        }

                        // Opens the editor only while the activity still exists and the dialog is
                        // not already showing; in every case the event is also relayed below.
                        WB_APP_TEXT_NEW, WB_APP_TEXT_EDIT -> {
                            val activity = mActivity?.get()
                            if (activity != null) {
                                val data: WhiteboardTextData?
                                if (`object`.data != null) {
                                    // Round-trips the untyped data through JSON to get a
                                    // WhiteboardTextData; null data means the editor opens with no
                                    // prefilled text.
                                    val json = CollaborationCenter.instance!!.gson.toJson(`object`.data)
                                    data = CollaborationCenter.instance!!.gson.fromJson(json, WhiteboardTextData::class.java)
                                } else
                                    data = null

                                if (whiteboardTextEditorDialog == null)
                                    whiteboardTextEditorDialog = PrivatorWhiteboardTextEditorDialog()
                                if (!whiteboardTextEditorDialog!!.isVisible)
                                    whiteboardTextEditorDialog!!.show(activity, data?.oldText, object : PrivatorWhiteboardTextEditorDialog.PrivatorWhiteboardTextEditorWidgetListener {

                                        override fun onTextEditConfirmed(newText: String) {


                                            // An edit reuses the parsed object, keeping its other
                                            // fields, and only replaces text; a new-text event
                                            // without data starts from an empty
                                            // WhiteboardTextData.
                                            val textData = data ?: WhiteboardTextData()
                                            textData.text = newText

                                            // A one-element array matches what onEventReceived
                                            // unpacks, so the edited text goes straight into the
                                            // page under the original event name rather than to
                                            // the call.
                                            val jsonObjects = arrayOfNulls<JSONObject>(1)
                                            for (i in jsonObjects.indices) {
                                                val dataJon = CollaborationCenter.instance!!.gson.toJson(textData)
                                                jsonObjects[i] = JSONObject(dataJon)
                                            }

                                            onEventReceived(CustomEvent(`object`.eventName, jsonObjects))
                                        }
                                    })
                            }
                        }
                    }

                    // Data is serialized and reparsed as an org.json object, and null data is sent
                    // as a null payload. Data that serializes to an array or a primitive throws
                    // JSONException, which marks the page UNINITIALIZED and sends nothing.
                    try {
                        if (`object`.data != null) {
                            val json = CollaborationCenter.instance!!.gson.toJson(`object`.data)
                            customEventJson = JSONObject(json)
                        } else
                            customEventJson = null

                        if (mCall != null)
                            mCall!!.sendCustomEvent(CustomEvent(eventType, customEventJson))
                    } catch (e: JSONException) {
                        status = WhiteboardState.UNINITIALIZED
                    }
                }
            }
        } else
            CollaborationCenter.instance!!.priorityLogger?.error("WhiteboardView", "Error with server communication!!!")
    }

    /**
     * Reloads the whiteboard
     */
    fun reInit() {
        // Does nothing before CollaborationCenter is initialized and leaves status unchanged, so a
        // reload does not report LOADING.
        if (CollaborationCenter.initialized)
            loadUrl(CollaborationCenter.instance!!.environment!!.url + "/connect/mobile-whiteboard")
    }

    /**
     * Destroy the whiteboard
     */
    override fun destroy() {
        // Pauses the page and drops child views before the WebView frees its resources; the view
        // cannot be used afterwards.
        onPause()
        removeAllViews()
        destroyDrawingCache()
        super.destroy()
    }

    /**
     * Called when a custom event is received, forwards it to the whiteboard page
     *
     * @param event the custom event received
     */
    override fun onEventReceived(event: CustomEvent) {
        // Expects data to be an array whose first element is a JSONObject, and any other shape
        // throws. For example, name wb:path with {"x":1} loads
        // javascript:forwardSocketMessage("wb:path", {"x":1}).
        val json = (event.data as Array<*>)[0] as JSONObject
        loadUrl("javascript:forwardSocketMessage(" + JSONObject.quote(event.eventName) + ", " + json.toString() + ")")
    }

    /**
     * Forwards the url of an uploaded file to the whiteboard page
     *
     * @param url the url of the uploaded file
     * @param isSnapshot true if the uploaded file is a snapshot
     */
    fun uploadFile(url: String, isSnapshot: Boolean) {
        // The url is quoted as a JavaScript string and the flag is written as a literal, e.g.
        // forwardUploadUrl("img.png",true ).
        loadUrl("javascript:forwardUploadUrl(" + JSONObject.quote(url) + "," + isSnapshot + " )")
    }

    /**
     * Drops queued page-event blocks so none run after the view has left the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (mainHandler != null)
            mainHandler!!.removeCallbacksAndMessages(null)
    }

    /**
     * Removing any child view also clears the queued page-event blocks.
     */
    override fun onViewRemoved(child: View) {
        super.onViewRemoved(child)
        if (mainHandler != null)
            mainHandler!!.removeCallbacksAndMessages(null)
    }

    /**
     * Dismiss the text editor dialog of the whiteboard
     */
    fun dismiss() {
        // Closes the editor without unbinding; the next text event creates a new dialog.
        if (whiteboardTextEditorDialog != null)
            whiteboardTextEditorDialog!!.dismiss()
        whiteboardTextEditorDialog = null
    }

    /**
     * Each callback runs inside a mainHandler block: onLoaded after WB_CACHE_DONE, open after
     * WB_APP_OPEN and onError after WB_CACHE_ERROR.
     */
    interface WhiteboardViewListener {
        fun onLoaded()

        fun open()

        fun onError()
    }
}
