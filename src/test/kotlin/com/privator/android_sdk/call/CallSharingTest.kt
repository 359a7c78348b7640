/*
 * Tests the call screen's file sharing, whiteboard and screen sharing under Robolectric.
 * SharingTestApp clears the SDK, communication center, collaboration center and client singletons,
 * then initialises the SDK with calls and all three features against CallUsers' server. annCalls
 * is the shared start: it installs the file sharing and whiteboard server modules once and grants
 * permissions. It then signs ann in, brings the callee online on its own CallClient, opens the
 * call screen and has the callee answer, waiting until ann publishes. Each test clicks an action
 * on the call's sheet and checks ann's side against the custom events the callee's Call hears.
 */
package com.privator.android_sdk.call

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.MimeTypeMap
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import app.room.MediaRooms.await
import com.privator.android_sdk.EnvironmentImpl
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.R
import com.privator.android_sdk.activities.FilePickActivity
import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.android_sdk.client.PrivatorSDKClientState
import com.privator.android_sdk.intent.PrivatorIntent
import com.privator.android_sdk.intent.call.CallCapabilities
import com.privator.android_sdk.screen_sharing.notification.ScreenShareForegroundService
import com.privator.android_sdk.tasks.taskservice.TaskService
import com.privator.android_sdk.whiteboard.collaboration_center.CollaborationCenter
import com.privator.android_sdk.whiteboard.collaboration_center.WhiteboardView
import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.OnCustomEventObserver
import com.privator.communication_center.call_client.CallClient
import com.privator.communication_center.call_client.CallClientStatus
import com.privator.communication_center.call_client.CallUsers
import com.privator.core_av.capturer.CapturerState
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.room.Room
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import privator.server.FileSharingRest
import privator.server.WhiteboardModule
import java.net.URL
import java.util.Collections

/** An app that sets the SDK up with calls and what they offer, against the server stand-in of CallUsers. */
class SharingTestApp : Application() {
    /**
     * Runs for each test's fresh application. The singletons are cleared before init so nothing
     * from an earlier test's SDK is reused.
     */
    override fun onCreate() {
        super.onCreate()
        PrivatorSDK.instance = null
        CommunicationCenter.setInstance(null)
        CollaborationCenter.instance = null
        // The client singleton has its static field cleared by reflection. The name mInstance must
        // match the declared field.
        PrivatorSDKClient::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // Unlike the jobs tests, no notification listener or formatter is passed here, only the
        // enabled features.
        PrivatorSDK.init(PrivatorSDK.Configuration(this, CallUsers.APP_ID).setEnvironment(EnvironmentImpl(CallUsers.server.baseUrl))
                .withCallEnabled().withFileSharingEnabled().withWhiteboardEnabled().withScreenSharingEnabled())
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = SharingTestApp::class)
class CallSharingTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val client get() = PrivatorSDKClient.getInstance() as PrivatorSDKClient
    /**
     * The screen is nullable, so tearDown still works when annCalls never opened one.
     */
    private var screen: ActivityController<PrivatorCallSingleInstanceActivity>? = null

    @After
    fun tearDown() {
        screen?.pause()?.stop()?.destroy() // the call screen lets go of what the call offered
        // The screen is released before the client is disposed. The callee's logout and the
        // destruction of rooms follow.
        client.dispose()
        CallUsers.logOutAll()
        Room.destroyAll()
    }

    /** ann, signed in to the SDK, calls [callee] with all a call offers; the callee answers on a CallClient of its own. */
    private fun annCalls(callee: String): Pair<PrivatorCallActivity, Call> {
        // annRoom takes the first room in which ann publishes, so rooms left over are destroyed
        // first.
        Room.destroyAll()
        // Reading serverModules triggers its lazy install of the file sharing and whiteboard
        // modules on CallUsers.server. Later reads reuse the same list without installing again.
        serverModules
        // Camera, microphone and storage are granted up front, so the call and the file pickers
        // meet no permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
        client.init("ann", null)
        await { client.state == PrivatorSDKClientState.RUNNING && CallClient.getInstance().status == CallClientStatus.RUNNING }
        // Inside apply, client resolves to the User's own client, not the SDK client, because the
        // lambda's receiver is nearer than the test class's property.
        val user = CallUsers.User(callee).apply { client.init(callee) }
        await { user.client.status == CallClientStatus.RUNNING }
        // The call is audio and video to the callee alone, with file sharing, whiteboard and
        // screen sharing all offered.
        val intent = PrivatorIntent.Builder().startWithAudioVideoCall(app).with(arrayListOf(callee))
                .withCapabilities(CallCapabilities().withFileSharing().withWhiteboard().withScreenSharing()).build()
        screen = Robolectric.buildActivity(PrivatorCallSingleInstanceActivity::class.java, intent).setup()
        // The callee's ringing call is answered at once.
        val answered = user.ringing().apply { answer() }
        // The helper goes on only once the answered call has a host token and ann's room holds
        // exactly one publisher in PUBLISHED.
        await { answered.hostToken != null && annRoom()?.publishers?.singleOrNull()?.state == PublisherState.PUBLISHED }
        return screen!!.get() to answered
    }

    /** The intent that started the service [type]. */
    private fun started(type: Class<*>) = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == type.name }

    /** What [call] hears of [event]: each one's data. */
    private fun heard(call: Call, event: String): MutableList<JSONObject> = Collections.synchronizedList(mutableListOf<JSONObject>()).also { heard ->
        call.addCustomEventObserver(object : OnCustomEventObserver {
            override val eventNames = listOf(event)
            override fun onEventReceived(event: CustomEvent) {
                // The event data is taken as an array whose first element is the JSON payload.
                // Data of another shape throws a ClassCastException in this observer.
                heard += (event.data as Array<*>)[0] as JSONObject
            }
        })
    }

    @Test
    fun aFileSharedInTheCallIsUploadedAndTheOthersAreOfferedItsDownload() {
        val (activity, fayCall) = annCalls("fay")
        val shared = heard(fayCall, FileSharingRest.UPLOAD_EVENT)
        // The mapping lets the picked URI's "pdf" extension resolve to a MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        val picked = Uri.parse("content://documents/report.pdf")
        shadowOf(app.contentResolver).registerInputStream(picked, "the report".byteInputStream())

        activity.action(R.string.privator_call_action_file_sharing).performClick()
        // The sharing action starts FilePickActivity. The picker is built from that started
        // intent, and its own request for a document is answered with the registered URI.
        val picker = Robolectric.buildActivity(FilePickActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        await { shared.isNotEmpty() }
        // The uploaded payload carries the file's URL and ann as sender, and the URL serves back
        // the bytes that were picked.
        val url = shared[0].getString("url")
        assertEquals("ann", shared[0].getString("userAlias"))
        assertEquals("the report", URL(url).readText())

        // fay shares it back: ann is offered its download, and the action hands it to the download manager
        fayCall.sendCustomEvent(CustomEvent(FileSharingRest.UPLOAD_EVENT, JSONObject().put("url", url).put("userAlias", "fay").put("senderName", "fay")))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        await { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("fay") } }
        // The notification's single action is sent. Idling the main looper lets its handling run
        // before the download manager is read.
        notifications.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("fay") }.actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The newest download request, at index requestCount - 1, must target the shared URL.
        assertEquals(Uri.parse(url), shadowOf(downloads.getRequest(downloads.requestCount - 1L)).uri)
    }

    @Test
    fun theWhiteboardOpensInTheCallAndWhatIsDrawnOnOneSideReachesTheOther() {
        val (activity, gusCall) = annCalls("gus")
        val drawn = heard(gusCall, "wb:path")
        activity.action(R.string.privator_call_action_whiteboard).performClick()
        // The whiteboard opens as a dialog fragment found by its tag. The board is the single
        // WhiteboardView in its view tree.
        val sheet = activity.supportFragmentManager.findFragmentByTag("privatorWhiteBoardDialog") as DialogFragment
        val board = sheet.requireView().allViews().filterIsInstance<WhiteboardView>().single()
        val page = shadowOf(board)
        val pageUrl = CallUsers.server.baseUrl + WhiteboardModule.PAGE_PATH
        assertEquals(pageUrl, page.lastLoadedUrl)
        val served = URL(pageUrl).readText()
        // The served page must define these functions, which the view calls through javascript:
        // URLs.
        listOf("function init(", "function forwardSocketMessage(", "function forwardUploadUrl(", "Privator.whiteboard(").forEach { assertTrue(it in served) }

        // the page's side, through the bridge the view adds: ready, the board so far comes back, then a stroke
        val bridge = page.getJavascriptInterface("Privator") as WhiteboardView
        // The page's side is played by calling the bridge the view registers under "Privator".
        // After ready, the view is expected to load a wb:get:cache forward.
        bridge.whiteboard("""{"eventName":"wb:app:ready"}""")
        await { page.lastLoadedUrl.startsWith("javascript:forwardSocketMessage(\"wb:get:cache\"") }
        // The cache reply carries the call's id as session id. Only after it does ann's stroke go
        // out as a wb:path event that gus hears.
        bridge.whiteboard("""{"eventName":"wb:get:cache:done","data":{"sessionId":"${gusCall.callID}"}}""")
        bridge.whiteboard("""{"eventName":"wb:path","data":{"id":"ann-1","color":"#1a73e8","points":[[0.1,0.1],[0.5,0.4]]}}""")
        await { drawn.isNotEmpty() }
        assertEquals("ann-1", drawn[0].getString("id"))
        assertEquals(WhiteboardView.WhiteboardState.LOADED, board.status)

        // gus's stroke goes the other way, with points sent as a string, and must reach the page
        // inside a wb:path forward.
        gusCall.sendCustomEvent(CustomEvent("wb:path", JSONObject().put("id", "gus-1").put("color", "#d93025").put("points", "[[0.2,0.6],[0.7,0.6]]")))
        await { page.lastLoadedUrl.startsWith("javascript:forwardSocketMessage(\"wb:path\"") && "gus-1" in page.lastLoadedUrl }

        // the image button: an image is picked, compressed and uploaded, and the page gets its address
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        val image = Uri.parse("content://media/photo.png")
        shadowOf(app.contentResolver).registerInputStream(image, "png".byteInputStream())
        // The toolbar's add item starts the image pick. Its result is answered with the registered
        // PNG URI.
        sheet.requireView().allViews().filterIsInstance<Toolbar>().single().menu.performIdentifierAction(R.id.add, 0)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(image))
        // The upload runs in TaskService. That service is built from the intent the SDK started
        // and handled here in the test's thread.
        Robolectric.buildIntentService(TaskService::class.java, started(TaskService::class.java)).create().handleIntent()
        await { page.lastLoadedUrl.startsWith("javascript:forwardUploadUrl(") }
        // Index 0 is FileSharingRest by the order of serverModules. The single stored key under
        // "whiteboard/" names the uploaded image, whose name must appear in the forwarded URL.
        val stored = (serverModules[0] as FileSharingRest).files.keys.single { it.startsWith("whiteboard/") }
        assertTrue(stored.substringAfter('/') in page.lastLoadedUrl)
    }

    @Test
    fun theScreenIsSharedWithItsNotificationUntilItStops() {
        val (activity, _) = annCalls("hal")
        // the app is in front (ProcessLifecycleOwner hears of it from no initializer here)
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_START)
        // The same button both starts and stops the share, so each click toggles it.
        val share = activity.action(R.string.privator_call_action_screen_sharing)
        share.performClick()
        // the user agrees to the capture
        await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK,
                Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder()) }))
        await { annRoom()!!.publishers.any { it.stream.isScreenshare && it.state == PublisherState.PUBLISHED } }
        val shared = annRoom()!!.publishers.single { it.stream.isScreenshare }
        val capturer = shared.capturer!!
        // The foreground service is built from the intent the SDK started. Its notification
        // carries the sharing title and one stop action.
        val service = Robolectric.buildService(ScreenShareForegroundService::class.java, started(ScreenShareForegroundService::class.java)).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.privator_screen_sharing_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.privator_stop_screenshare_button), notification.actions.single().title)

        // A second click stops the service itself. The screen publisher ends DISPOSED and its
        // capturer DESTROYED.
        share.performClick()
        assertTrue(shadowOf(service).isStoppedBySelf)
        await { shared.state == PublisherState.DISPOSED }
        assertEquals(CapturerState.DESTROYED, capturer.state)
        // the next share asks for consent again
        share.performClick()
        await { shadowOf(activity).peekNextStartedActivityForResult() != null }
    }

    /**
     * serverModules is lazy and lives in the companion, so the two modules are installed on the
     * shared server once, on first use by annCalls.
     */
    companion object {
        /** The server's file sharing and whiteboard, beside the call channel of CallUsers. */
        private val serverModules by lazy { listOf(FileSharingRest(), WhiteboardModule()).onEach { it.install(CallUsers.server) } }
    }
}
