package com.android.app.privator

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Color
import com.android.app.MainActivity
import com.android.app.MainActivityTest
import com.android.app.MainApplication
import com.android.app.Platform
import com.calravik.retail.android.PlotTesting
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.google.firebase.messaging.RemoteMessage
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.followChatServer
import com.privator.android_chat_sdk.networking.EnvironmentImpl
import com.privator.android_chat_sdk.waitFor
import com.privator.android_sdk.FormatContext
import com.privator.android_sdk.PrivatorComponent
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.chat.PrivatorChatActivity
import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.android_sdk.client.PrivatorSDKClientState
import com.privator.android_sdk.module.PrivatorModuleStatus
import com.privator.android_sdk.newSdkProcess
import com.privator.android_sdk.notification.PrivatorNotificator
import com.privator.android_sdk.utils.LoggedUserStorage
import com.privator.android_sdk.utils.provider.UserDetails
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallCreationException
import com.privator.communication_center.call.OnCallCreationObserver
import com.privator.communication_center.call_client.CallClient
import com.privator.communication_center.call_client.CallClientStatus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import privator.server.CallChannelModule
import privator.server.ChatRest
import privator.server.PrivatorServer

/** The Privator server stand-in of the app, which knows the app's Privator app id. */
object AppServer {
    /**
     * Kept as a field so tests can read its online users; the same instance is handed to ChatRest
     * when the server starts.
     */
    val calls = CallChannelModule(setOf("realemutua"))
    /**
     * Lazy: the server starts on first access, which MainApplicationUnderTest.onCreate makes
     * before the application's own setup.
     */
    val server: PrivatorServer by lazy { PrivatorServer().start(calls, ChatRest("realemutua", calls)) }
}

/** MainApplication, in a new process each test, with the sandbox setting pointed at the server stand-in. */
class MainApplicationUnderTest : MainApplication() {
    override fun onCreate() {
        newSdkProcess()
        // The property must be set before super.onCreate, which configures the SDK; the first test
        // expects the chat environment's URL to equal this base URL.
        System.setProperty("privator.sandbox.url", AppServer.server.baseUrl)
        super.onCreate()
        followChatServer()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplicationUnderTest::class)
class PrivatorAppTest {
    /**
     * These are getters rather than stored values, so each use reads the current application and
     * client instance.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val client get() = PrivatorSDKClient.getInstance() as PrivatorSDKClient
    private val host get() = (app as ReactApplication).reactNativeHost.reactInstanceManager

    @Before
    fun setUp() {
        MainActivityTest.readPlayServicesVersion()
        PlotTesting.reset()
    }

    @After
    fun tearDown() = client.dispose()

    /**
     * The module must settle the promise before callMethod returns, without rejecting it. The wait
     * then needs four things: the alias switched, the client RUNNING, every module READY and the
     * user online on the server. A client with no modules passes the READY check.
     */
    private fun startClient(user: String) {
        val promise = PromiseImpl()
        host.callMethod("RNPrivatorSDK", "startClient", user, promise)
        assertTrue(promise.isSettled && !promise.isRejected)
        waitFor("$user connected") {
            client.myAlias == user && client.state == PrivatorSDKClientState.RUNNING && client.modules.all { it.status == PrivatorModuleStatus.READY } && user in AppServer.calls.online
        }
    }

    @Test
    fun applicationConfiguresTheSdkWithTheAppsHandlersAndNames() {
        val sdk = PrivatorSDK.getInstance() as PrivatorSDK
        assertEquals(AppServer.server.baseUrl, (sdk.chatSdk!!.environment as EnvironmentImpl).url)
        assertTrue(sdk.callSdk != null && sdk.fileSharingSdk != null && sdk.whiteboardSdk != null)
        assertNull(sdk.screenSharingSdk)
        assertTrue(PrivatorNotificator.chatNotificationListener is ChatNotificationHandler)
        val names = sdk.userDetailsFormatter!!
        val ann = UserDetails("ann", nickName = "Annie", firstName = "Ann", lastName = "Lee", email = "ann@insurer.example")
        // Names depend on component and flag. For ann, call with true gives her nickname, call
        // with false her email, and chat with true her first and last names. Users without the
        // fields used in those cases get the fixed operator label instead.
        assertEquals("Annie", names.format(ann, FormatContext(PrivatorComponent.CallComponent, true)))
        assertEquals("ann@insurer.example", names.format(ann, FormatContext(PrivatorComponent.CallComponent, false)))
        assertEquals("Ann Lee", names.format(ann, FormatContext(PrivatorComponent.ChatComponent, true)))
        assertEquals("Operatore Servizio Clienti", names.format(UserDetails("bo", firstName = "Bo"), FormatContext(PrivatorComponent.ChatComponent, false)))
        assertEquals("Operatore Servizio Clienti", names.format(UserDetails("bo", email = "bo@insurer.example"), FormatContext(PrivatorComponent.CallComponent, true)))
    }

    @Test
    fun javaScriptConnectsTheClientForAUserThenAnotherAndOpensAChat() {
        // The main activity is the one openChat starts the chat from; its started intent is read
        // below.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        startClient("amy")
        startClient("bea")
        waitFor("amy signed out") { "amy" !in AppServer.calls.online } // her channel socket closes on its own thread
        // Starting bea again while she is already the user must still settle the promise without
        // rejection and pass the same wait.
        startClient("bea")
        // dan is a separate CallClient, not the SDK client, used only as the caller so that bea
        // gets a ringing notification.
        val dan = CallClient().apply { init("dan") }
        waitFor("dan online") { dan.status == CallClientStatus.RUNNING }
        var dialled: Call? = null
        dan.call(listOf("bea"), object : OnCallCreationObserver {
            override fun onCallCreationSuccess(call: Call) { dialled = call }
            override fun onCallCreationError(reason: CallCreationException) = throw reason
        })
        waitFor("bea rung") { dialled != null && shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty() }
        dan.destroy()

        host.callMethod("RNPrivatorSDK", "openChat", "cleo")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Robolectric records started activities without launching them, so the test builds the
        // chat activity from the recorded intent. Its room key joins the signed-in user and the
        // target: bea#cleo.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(listOf("cleo"), opened.getStringArrayListExtra("TARGET_USER_ALIASES_KEY"))
        val chat = Robolectric.buildActivity(PrivatorChatActivity::class.java, opened).setup().get()
        waitFor("chat with cleo open") { ChatClient.getInstance().channelRepository?.channels?.get(chat.getRoomStructureKey()) != null }
        assertEquals("bea#cleo", chat.getRoomStructureKey())
    }

    @Test
    fun firebaseMessagesWithAPayloadGoThroughTheWorkerToTheSdkOthersToJavaScript() {
        Platform.startProcess() // a push starts the app's process: its WorkManager comes from the manifest
        host // JavaScript runs: its push module listens for messages
        // dina signed in before; the app is not running when her chat message's push arrives
        LoggedUserStorage.saveLoggedUser(app, "dina", false)
        // A chat message from finn in a channel of dina and finn; the whole event is sent as a
        // string under the payload key.
        val message = JSONObject().put("id", "IM9").put("channel_id", "CH9").put("participants", JSONArray(listOf("dina", "finn")))
                .put("index", "0").put("sender", "finn").put("body", "claim approved").put("type", "text").put("creation_date", "2024-05-01T10:00:00.000Z")
        val payload = JSONObject().put("event", "on_message_sent").put("event_version", "1.0").put("namespace", "chat").put("data", message)
        val service = Robolectric.setupService(PrivatorNotificationService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("1234567890@fcm.googleapis.com").addData("payload", payload.toString()).build())

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification for a payload message appears asynchronously, so the test waits for it.
        waitFor("chat shown") { notifications.allNotifications.isNotEmpty() }
        val shown = notifications.allNotifications.single()
        assertEquals("claim approved", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(Color.GRAY, shown.color)
        // The conversation title is the same operator label the formatter returns for users
        // without the needed fields. The payload message emits nothing to JavaScript.
        assertEquals("Operatore Servizio Clienti", shown.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE).toString())
        assertTrue(host.getEmittedEvents("ReceiveNotification").isEmpty())

        // A message without a payload key goes to JavaScript instead. It is emitted at once as
        // ReceiveNotification with its data and appState active, and it posts no second
        // notification.
        service.onMessageReceived(RemoteMessage.Builder("1234567890@fcm.googleapis.com").addData("title", "Claim update").build())
        assertEquals(listOf(JavaOnlyMap.of("data", JavaOnlyMap.of("title", "Claim update"), "appState", "active")),
                host.getEmittedEvents("ReceiveNotification"))
        assertEquals(1, notifications.allNotifications.size)
    }
}
