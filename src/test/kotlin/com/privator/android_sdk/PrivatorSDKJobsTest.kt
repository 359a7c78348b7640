/*
 * Runs the SDK end to end under Robolectric against the PrivatorServer that SdkServer starts.
 * SdkTestApp.onCreate clears the shared told log and the SDK singletons through newSdkProcess,
 * then initialises PrivatorSDK with calls, file sharing, whiteboard and chat pointed at
 * SdkServer's base URL. Each test signs in through signIn, then drives the client, chat screens,
 * notifications or push payloads. It checks both the SDK's own state and the lines that the
 * app-side listeners and observers appended to told. tearDown closes any open chat screens, shuts
 * the RemoteUser clients down and disposes the client, in that order.
 */
package com.privator.android_sdk

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.ChatClientState
import com.privator.android_chat_sdk.RemoteUser
import com.privator.android_chat_sdk.adapters.ChatAdapter
import com.privator.android_chat_sdk.followChatServer
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import com.privator.android_chat_sdk.waitFor
import com.privator.android_sdk.call.model.CallInfo
import com.privator.android_sdk.call.notification.CallNotificationListener
import com.privator.android_sdk.call.notification.CallNotificationStyle
import com.privator.android_sdk.call.notification.CallNotificationType
import com.privator.android_sdk.chat.PrivatorChatActivity
import com.privator.android_sdk.chat.model.ChatInfo
import com.privator.android_sdk.chat.notification.ChatNotificationListener
import com.privator.android_sdk.chat.notification.ChatNotificationStyle
import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.android_sdk.client.PrivatorSDKClientObserver
import com.privator.android_sdk.client.PrivatorSDKClientState
import com.privator.android_sdk.exceptions.BaseExceptionHandler
import com.privator.android_sdk.intent.PrivatorIntent
import com.privator.android_sdk.intent.call.IncomingCall
import com.privator.android_sdk.intent.chat.IncomingChat
import com.privator.android_sdk.module.PrivatorModule
import com.privator.android_sdk.module.PrivatorModuleObserver
import com.privator.android_sdk.module.PrivatorModuleStatus
import com.privator.android_sdk.utils.LoggedUserStorage
import com.privator.android_sdk.utils.provider.UserDetails
import com.privator.android_sdk.utils.provider.UserDetailsFormatter
import com.privator.android_chat_sdk.ChatCommunicationCenter
import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallCreationException
import com.privator.communication_center.call.OnCallCreationObserver
import com.privator.communication_center.call_client.CallClient
import com.privator.communication_center.call_client.CallClientStatus
import com.privator.sdk_design.chat.layout.PrivatorChatTextMessageLayout
import com.privator.sdk_design.chat.widgets.PrivatorChatInputLayoutWidget
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import privator.server.CallChannelModule
import privator.server.ChatRest
import privator.server.PrivatorServer
import java.util.concurrent.CopyOnWriteArrayList

/** What the SDK tells the app, as "name arguments" lines. */
val told = CopyOnWriteArrayList<String>()

/** The Privator server stand-in of these tests: the call channel and the chat REST. */
object SdkServer {
    // This one id is given to CallChannelModule, ChatRest, the SDK configuration and the appid
    // header of the chat creation request, so all of them use the same app id.
    const val APP_ID = "sdk-test-app"
    // ChatRest is built on this same module, and tests read its online set and its pushes map
    // directly to see who is connected and which call pushes were kept for whom.
    val calls = CallChannelModule(setOf(APP_ID))
    // Because of lazy, the server starts on first access, which is the baseUrl read in
    // SdkTestApp.onCreate.
    val server: PrivatorServer by lazy { PrivatorServer().start(calls, ChatRest(APP_ID, calls)) }
}

/** The app's configuration pieces: a formatter and the notification listeners, which say what they are told. */
object AppListeners {
    /**
     * Ignores the format context and renders any user as the alias upper-cased, e.g. "bea" becomes
     * "BEA".
     */
    val formatter = object : UserDetailsFormatter {
        override fun format(userDetails: UserDetails, formatContext: FormatContext) = userDetails.userAlias.uppercase()
    }
    /**
     * Records the author, then shows the chat. The background-message test expects a posted
     * notification afterwards. onCreateNotification does nothing here.
     */
    val chat = object : ChatNotificationListener {
        override fun onIncomingChat(chat: IncomingChat, isDnd: Boolean, isScreenLocked: Boolean) {
            told += "incoming chat ${chat.chatInfo.author}"
            chat.show(RuntimeEnvironment.getApplication())
        }
        override fun onCreateNotification(chatInfo: ChatInfo, notificationStyle: ChatNotificationStyle) = Unit
    }
    val call = object : CallNotificationListener {
        override fun onCreateNotification(callInfo: CallInfo, type: CallNotificationType, notificationStyle: CallNotificationStyle) = Unit
        // Unlike the chat listener, this one only records the caller and shows nothing.
        override fun onIncomingCall(call: IncomingCall, isDnd: Boolean, isScreenLocked: Boolean) { told += "incoming call ${call.callInfo.caller}" }
    }
}

/** The app of these tests: a new process each test, set up in onCreate as the app sets the SDK up, against the server. */
class SdkTestApp : Application() {
    /**
     * Robolectric builds a fresh application for each test, so this runs once per test.
     */
    override fun onCreate() {
        super.onCreate()
        // told is a top-level list that outlives each application, so it is emptied here before
        // any SDK callback can append to it.
        told.clear()
        newSdkProcess()
        // Call, file sharing, whiteboard and chat are all enabled. The user details formatter and
        // both notification listeners come from AppListeners.
        PrivatorSDK.init(PrivatorSDK.Configuration(this, SdkServer.APP_ID)
                .setEnvironment(EnvironmentImpl(SdkServer.server.baseUrl))
                .withCallEnabled(AppListeners.call).withFileSharingEnabled().withWhiteboardEnabled()
                .withUserDetailsFormatter(AppListeners.formatter)
                .withChatEnabled(AppListeners.chat))
        followChatServer()
    }
}

/** Forgets the SDK singletons that the previous test's application set up, as a new process starts without them. */
fun newSdkProcess() {
    PrivatorSDK.instance = null
    CommunicationCenter.setInstance(null)
    ChatCommunicationCenter.setInstance(null)
    ChatClient.instance = null
    // These two singletons are cleared through their static fields by reflection. The names
    // INSTANCE and mInstance must match the declared fields, or getDeclaredField throws
    // NoSuchFieldException.
    PrivatorChatDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    PrivatorSDKClient::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    // Left set, a foreground flag from an earlier test would carry over. Tests that need the
    // foreground state push ON_START themselves.
    ForegroundBackgroundOperationsDispatcher.isForeground = false
}

@RunWith(RobolectricTestRunner::class)
@Config(application = SdkTestApp::class)
class PrivatorSDKJobsTest {

    /**
     * These are getters rather than stored values, so each read returns the current test's
     * application and client.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val client get() = PrivatorSDKClient.getInstance() as PrivatorSDKClient
    /**
     * Chat screens opened during a test, closed in tearDown. A test that closes a screen itself
     * also clears this list, so tearDown does not close it twice.
     */
    private val screens = mutableListOf<ActivityController<PrivatorChatActivity>>()
    private val remotes = mutableListOf<RemoteUser>()

    /**
     * runCatching lets teardown go on past a screen that has already finished, as in the crash
     * test. The client is disposed only after the remote users are shut down.
     */
    @After
    fun tearDown() {
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        remotes.forEach { it.client.shutdown() }
        client.dispose()
    }

    /**
     * init comes before startListening. The test goes on only once the client is RUNNING and every
     * module is READY, so callers can use both call and chat right away.
     */
    private fun signIn(alias: String) {
        client.init(alias)
        client.startListening()
        waitFor("$alias signed in") { client.state == PrivatorSDKClientState.RUNNING && client.modules.all { it.status == PrivatorModuleStatus.READY } }
    }

    /**
     * setup runs the activity through create, start and resume. The screen is returned only once
     * the ChatClient's repository holds a channel under the screen's room key.
     */
    private fun chatScreenWith(alias: String): ActivityController<PrivatorChatActivity> {
        val intent = PrivatorIntent.Builder().startWithChat(app).with(alias).build()
        val screen = Robolectric.buildActivity(PrivatorChatActivity::class.java, intent).setup().also { screens += it }
        waitFor("chat with $alias open") { ChatClient.getInstance().channelRepository?.channels?.get(screen.get().getRoomStructureKey()) != null }
        return screen
    }

    /**
     * The adapter's messages are read under the data source's lock and rendered as "author: body",
     * e.g. "bea: hi amy".
     */
    private fun PrivatorChatActivity.shown() =
            (findViewById<RecyclerView>(R.id.message_recycler_view).adapter as ChatAdapter).dataSource.let { source ->
                synchronized(source.lock) { source.messages.map { "${it.author}: ${it.messageBody}" } } }

    /**
     * Every module and client callback is logged to told. The test then checks sign-in, a
     * background and foreground round trip, and a full sign-out.
     */
    @Test
    fun sessionStartsPausesResumesAndEnds() {
        client.addModuleObserver(object : PrivatorModuleObserver {
            override fun onModuleStatusChanged(module: PrivatorModule, moduleStatus: PrivatorModuleStatus) { told += "${module.name} $moduleStatus" }
            override fun onModuleReady(module: PrivatorModule) { told += "${module.name} ready" }
            override fun onModuleFailed(module: PrivatorModule, throwable: Throwable) { told += "${module.name} failed" }
            override fun onModulePaused(module: PrivatorModule) { told += "${module.name} paused" }
        })
        client.addObserver(object : PrivatorSDKClientObserver {
            override fun onClientReady() { told += "client ready" }
            override fun onClientError(throwable: Throwable) { told += "client error" }
            override fun onClientStatusChange(state: PrivatorSDKClientState) { told += "client $state" }
            override fun onClientStopped() { told += "client stopped" }
        })
        signIn("amy")
        waitFor("told ready") { "client ready" in told && "CallModule ready" in told && "ChatModule ready" in told }
        // Dropping the "CallModule ready" line from onModuleReady leaves only the status changes,
        // which must come exactly in this order.
        assertEquals(listOf("CallModule CONNECTING", "CallModule CONNECTED", "CallModule READY"), told.filter { it.startsWith("CallModule ") && it != "CallModule ready" })
        assertEquals("amy", LoggedUserStorage.getLoggedUserAlias(app))
        assertTrue("amy" in SdkServer.calls.online)

        // the app goes to the background and comes back
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // The registry can reach ON_STOP only from a started state, so ON_START comes first.
        // ON_STOP then sends the process to the background.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        waitFor("paused") { client.state == PrivatorSDKClientState.PAUSED && "CallModule paused" in told && "ChatModule paused" in told }
        assertEquals(CallClientStatus.STOPPED, CallClient.getInstance().status)
        // Clearing here means the later wait for "CallModule ready" can only match the resume, not
        // the sign-in.
        told.clear()
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        waitFor("running again") { client.state == PrivatorSDKClientState.RUNNING && "CallModule ready" in told }
        assertEquals(CallClientStatus.RUNNING, CallClient.getInstance().status)

        // The client is stopped, then disposed, then its cache cleared. After dispose the state is
        // UNINITIALIZED and the module list empty, and only after clearUserCache are the stored
        // alias and myAlias null.
        client.stopListening()
        client.dispose()
        assertEquals(PrivatorSDKClientState.UNINITIALIZED, client.state)
        assertEquals(CallClientStatus.DESTROYED, CallClient.getInstance().status)
        assertTrue(client.modules.isEmpty())
        client.clearUserCache()
        assertNull(LoggedUserStorage.getLoggedUserAlias(app))
        assertNull(client.myAlias)
    }

    @Test
    fun chatScreenShowsTheConversationAndSendsWhatIsTyped() {
        val bea = RemoteUser("bea").also { remotes += it }
        signIn("amy")
        val screen = chatScreenWith("bea").get()
        // The room key joins the signed-in alias and the target alias with "#".
        assertEquals("amy#bea", screen.getRoomStructureKey())
        waitFor("joined") { ChatClient.getInstance().channelRepository!!.channels!!["amy#bea"]!!.status == com.twilio.chat.Channel.ChannelStatus.JOINED }
        bea.channel("amy#bea")
        val input = screen.findViewById<PrivatorChatInputLayoutWidget>(R.id.chat_input_layout)
        input.input!!.setText("hello bea")
        (input as ViewGroup).getChildAt(1).performClick()
        waitFor("bea got it") { bea.received.any { it.messageBody == "hello bea" && it.author == "amy" } }
        bea.send("amy#bea", "hi amy")
        waitFor("shown") { "bea: hi amy" in screen.shown() && "amy: hello bea" in screen.shown() }
        // each bubble is laid out: amy's at the end with its state, bea's at the start, both with their time
        val list = screen.findViewById<RecyclerView>(R.id.message_recycler_view)
        // Only the text message layouts among the recycler's current children are counted. Both
        // messages must be bound before their layouts are checked.
        waitFor("laid out") { (0 until list.childCount).count { list.getChildAt(it) is PrivatorChatTextMessageLayout } == 2 }
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<PrivatorChatTextMessageLayout>()
        val mine = rows.single { it.messageTextView!!.text == "hello bea" }
        val theirs = rows.single { it.messageTextView!!.text == "hi amy" }
        // Amy's own bubble is constrained to its row's end and bea's to its row's start. Only the
        // own message shows its status view.
        assertEquals(mine.id, (mine.dataViewContainer!!.layoutParams as ConstraintLayout.LayoutParams).endToEnd)
        assertEquals(theirs.id, (theirs.dataViewContainer!!.layoutParams as ConstraintLayout.LayoutParams).startToStart)
        assertTrue(mine.timestampTextView!!.text.isNotEmpty() && theirs.timestampTextView!!.text.isNotEmpty())
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(mine.statusView!!.visibility, theirs.statusView!!.visibility))
    }

    @Test
    fun chatScreenForNobodyClosesWithItsError() {
        signIn("amy")
        // The intent names no target alias, only a call type extra, so the screen is expected to
        // finish during setup.
        val screen = Robolectric.buildActivity(PrivatorChatActivity::class.java,
                Intent(app, PrivatorChatActivity::class.java).putExtra("CALL_TYPE", "AUDIO_ONLY")).setup().also { screens += it }.get()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aChatMadeOrWrittenToForASignedInUserStartsHerChat() {
        val gil = RemoteUser("gil").also { remotes += it }
        // Posts the JSON create request with the appid header and closes the response without
        // reading it.
        fun makeChatWithAmy(requester: String) = OkHttpClient().newCall(Request.Builder().url("${SdkServer.server.baseUrl}${ChatRest.CREATE_PATH}")
                .header("appid", SdkServer.APP_ID).post(RequestBody.create(MediaType.parse("application/json"),
                        """{"requester": "$requester", "users": ["amy"]}""")).build()).execute().close()
        // gil makes a chat with amy while she is signed out, and writes to it once she is signed in
        makeChatWithAmy("gil")
        signIn("amy")
        // A chat made while amy was signed out leaves her chat OFFLINE after sign-in. Only gil's
        // message brings it ONLINE, and it does so by the time the listener has been told.
        assertEquals(ChatClientState.OFFLINE, ChatClient.getInstance().state)
        gil.send("amy#gil", "still there?")
        waitFor("told") { "incoming chat gil" in told }
        assertEquals(ChatClientState.ONLINE, ChatClient.getInstance().state)

        // signed in again, amy's chat starts when ivy makes a chat with her
        client.dispose()
        signIn("amy")
        makeChatWithAmy("ivy")
        waitFor("amy's chat started") { ChatClient.getInstance().state == ChatClientState.ONLINE }
    }

    @Test
    fun chatMessageInTheBackgroundBecomesANotificationThatOpensTheChat() {
        val cleo = RemoteUser("cleo").also { remotes += it }
        signIn("amy")
        val screen = chatScreenWith("cleo")
        // The screen is closed and dropped from screens, so cleo's message arrives with no chat
        // open.
        screen.pause().stop().destroy()
        screens.clear()
        cleo.send("amy#cleo", "are you there?")
        waitFor("notified") { "incoming chat cleo" in told && shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty() }
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("are you there?", notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString())
        // Sending the content intent should start PrivatorChatActivity with cleo as the only
        // target alias.
        notification.contentIntent.send()
        waitFor("chat opened") { shadowOf(app).peekNextStartedActivity() != null }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(PrivatorChatActivity::class.java.name, opened.component!!.className)
        assertEquals(listOf("cleo"), opened.getStringArrayListExtra("TARGET_USER_ALIASES_KEY"))
    }

    @Test
    fun pushPayloadsGoToTheirModules() {
        // dan rings amy while she is offline: the server keeps the call push for her
        val dan = CallClient().apply { init("dan") }
        waitFor("dan online") { dan.status == CallClientStatus.RUNNING }
        dan.call(listOf("amy"), object : OnCallCreationObserver {
            override fun onCallCreationSuccess(call: Call) = Unit
            override fun onCallCreationError(reason: CallCreationException) = throw reason
        })
        waitFor("push kept") { SdkServer.calls.pushes["amy"]?.isNotEmpty() == true }
        // the app process starts for the push of a user who signed in before
        LoggedUserStorage.saveLoggedUser(app, "amy", false)
        client.handleNotification(app, SdkServer.calls.pushes["amy"]!![0])
        waitFor("call shown") { "incoming call dan" in told }
        assertEquals(PrivatorSDKClientState.RUNNING, client.state)

        // This is the data of an "on_message_sent" event in the "chat" namespace, with finn as
        // sender among the participants. The chat listener then reports finn as author.
        val data = JSONObject().put("id", "IM7").put("channel_id", "CH7").put("participants", JSONArray(listOf("amy", "finn")))
                .put("index", "0").put("sender", "finn").put("body", "ping").put("type", "text").put("creation_date", "2024-05-01T10:00:00.000Z")
        client.handleNotification(app, JSONObject().put("event", "on_message_sent").put("event_version", "1.0").put("namespace", "chat").put("data", data).toString())
        waitFor("chat shown") { "incoming chat finn" in told }
        // dan is not in remotes, so its CallClient is destroyed here.
        dan.destroy()
    }

    @Test
    fun crashHandlerRecoversTheChatScreen() {
        RemoteUser("dora").also { remotes += it }
        signIn("amy")
        val screen = chatScreenWith("dora").get()
        val broadcasts = CopyOnWriteArrayList<Intent>()
        app.registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context, intent: Intent) { broadcasts += intent }
        }, android.content.IntentFilter(BaseExceptionHandler.ACTION_UNHANDLED_EXCEPTION))
        // The crash's single frame is set to PrivatorChatActivity.onResume. The handler is then
        // called directly through the default uncaught exception handler rather than by throwing.
        val crash = RuntimeException("chat screen failed").apply {
            stackTrace = arrayOf(StackTraceElement(PrivatorChatActivity::class.java.name, "onResume", "PrivatorChatActivity.kt", 1))
        }
        val crashed = { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash) }
        // the first two crashes restart the chat screen
        repeat(2) {
            crashed()
            waitFor("restarted") { shadowOf(app).nextStartedActivity?.component?.className == PrivatorChatActivity::class.java.name }
        }
        assertTrue(screen.isFinishing)
        assertEquals(2, broadcasts.size)
        // from the third on, it is closed instead
        val again = chatScreenWith("dora").get()
        crashed()
        waitFor("closed") { again.isFinishing }
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
