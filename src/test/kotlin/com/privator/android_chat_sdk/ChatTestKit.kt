package com.privator.android_chat_sdk

import android.app.Application
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privator.android_chat_sdk.commons.IO
import com.privator.android_chat_sdk.model.ContactModel
import com.privator.android_chat_sdk.networking.ApiClient
import com.privator.android_chat_sdk.networking.EnvironmentImpl
import com.privator.android_chat_sdk.networking.chat.ChatRequestManager
import com.privator.android_chat_sdk.persistence.ChannelSyncListener
import com.privator.android_chat_sdk.persistence.PersistenceStrategyOnChatClosed
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.sdk_design.R
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import com.twilio.chat.Member
import com.twilio.chat.Message
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import privator.server.ChatRest
import privator.server.PrivatorServer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import com.twilio.chat.ChatClient as TwilioChatClient

const val APP_ID = "chat-test-app"

/** The server stand-in all chat tests of the process talk to (the chat SDK keeps its API for the process). */
val chatServer: PrivatorServer by lazy { PrivatorServer().start(ChatRest(APP_ID)) }

val app: Application get() = RuntimeEnvironment.getApplication()

fun chatBuilder() = ChatCommunicationCenter.Builder(app, APP_ID).setEnvironment(EnvironmentImpl(chatServer.baseUrl, "/rest/", ""))

/** The chat's REST client, kept for the process, follows the server of the chat just configured. */
fun followChatServer() {
    ApiClient.instance.setApi(null)
    ChatRequestManager.api = ApiClient.instance.preparedApi
}

/** Runs the main looper until [condition] holds, while the chat's other threads work. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Runs [block] on another thread (the database refuses the main one) and gives its result. */
fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().run { submit(block).get().also { shutdown() } }

/** A new chat client singleton and database, as in a new process, with the SDK set up against the server. */
internal fun freshChatClient(): ChatClient {
    ChatCommunicationCenter.init(chatBuilder())
    followChatServer()
    ChatClient.instance?.dispose()
    ChatClient.instance = null
    PrivatorChatDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    return ChatClient.getInstance() as ChatClient
}

/** Inits and starts [client] for [alias], as the chat module does once the client reports OFFLINE. */
internal fun ChatClient.connect(alias: String): ChatClient {
    init(app, alias)
    waitFor("$alias offline") { state == ChatClientState.OFFLINE }
    start()
    waitFor("$alias online") { state == ChatClientState.ONLINE && channelRepository?.channels != null }
    // The channel retrieval that set the channels is still running on the IO thread: let it end.
    val retrieved = CountDownLatch(1)
    IO { retrieved.countDown() }
    check(retrieved.await(15, TimeUnit.SECONDS)) { "Timed out waiting for $alias's channels" }
    return this
}

/** What a chat screen hears from its ChatController. */
internal class ChatScreen : ChatInterface {
    val events = CopyOnWriteArrayList<String>()
    override fun onConnected() { events += "connected" }
    override fun onDisconnected() { events += "disconnected" }
    override fun onFirstMessagesLoadingStarted() = Unit
    override fun onAfterMessagesAdded(messages: List<ChatMessage>) = Unit
    override fun onMessagesLoaded() = Unit
    override fun onMessageAdded(message: ChatMessage) { events += "message ${message.messageBody}" }
    override fun onUserTyping(started: Boolean) { events += "typing $started" }
    override fun onUserStatusUpdate(alias: String, isOnline: Boolean, lastLogin: String?) { events += "$alias online $isOnline" }
}

/** A chat screen: an activity whose ChatController binds a chat's messages to its list. */
internal class OpenedChat(val roomKey: String, val activity: ActivityController<AppCompatActivity>, val controller: ChatController) {
    val screen get() = activity.get()
    val list get() = (screen.findViewById<RecyclerView>(android.R.id.list).adapter as com.privator.android_chat_sdk.adapters.ChatAdapter).dataSource
        .let { synchronized(it.lock) { it.messages.toList() } }
}

/** Opens the chat of [client] with [other] and, once it is ready, shows it as the chat activity does. */
internal fun ChatClient.openChatScreen(other: String, screen: ChatScreen = ChatScreen()): OpenedChat {
    var ready: String? = null
    openChat(other, object : OnChatReadyListener {
        override fun onChatReady(roomStructureKey: String, contactModel: ContactModel) { ready = roomStructureKey }
        override fun onChatReadyError(t: Throwable) = throw t
    })
    waitFor("chat with $other ready") { ready != null }
    val chat = showChat(ready!!, screen)
    waitFor("channel $ready joined") { channelRepository?.channels?.get(ready)?.status == Channel.ChannelStatus.JOINED }
    return chat
}

/** Shows the stored chat [roomKey] on a chat screen. */
internal fun ChatClient.showChat(roomKey: String, screen: ChatScreen = ChatScreen()): OpenedChat {
    val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
    activity.get().setTheme(R.style.PrivatorSDKDesign_Theme_Call)
    activity.setup()
    val list = RecyclerView(activity.get()).apply { id = android.R.id.list; layoutManager = LinearLayoutManager(activity.get()) }
    activity.get().setContentView(list)
    val controller = ChatController(activity.get(), roomKey, screen, list, PersistenceStrategyOnChatClosed.SAVE_ALL_MESSAGES_TO_DB)
    controller.setupChannel(roomKey)
    return OpenedChat(roomKey, activity, controller)
}

/** Another user's device: a chat client of the stand-in, made from the token the server's chat REST hands out. */
class RemoteUser(val alias: String) {
    val client: TwilioChatClient
    val received = CopyOnWriteArrayList<Message>()
    val typing = CopyOnWriteArrayList<String>()

    private val listener = object : ChannelSyncListener() {
        override fun onSyncronizationFinished(channel: Channel) = Unit
        override fun onSynchronizationChanged(channel: Channel?) = Unit
        override fun onMessageAdded(p0: Message?) { received += p0!! }
        override fun onTypingStarted(p0: Channel?, p1: Member?) { typing += "${p1!!.identity} started" }
        override fun onTypingEnded(p0: Channel?, p1: Member?) { typing += "${p1!!.identity} ended" }
    }

    init {
        val request = Request.Builder().url("${chatServer.baseUrl}/rest/widget/chat/auth/$alias").header("apiKey", APP_ID).build()
        val token = JSONObject(OkHttpClient().newCall(request).execute().body()!!.string()).getJSONObject("chat_auth").getString("token")
        var created: TwilioChatClient? = null
        TwilioChatClient.create(app, token, TwilioChatClient.Properties.Builder().createProperties(), object : CallbackListener<TwilioChatClient>() {
            override fun onSuccess(result: TwilioChatClient) { created = result }
        })
        waitFor("$alias's device") { created != null }
        client = created!!
    }

    /** The chat [roomKey], listened to. */
    fun channel(roomKey: String): Channel = client.channels.subscribedChannels.first { it.uniqueName == roomKey }.also {
        it.removeListener(listener)
        it.addListener(listener)
    }

    fun send(roomKey: String, body: String) {
        var sent: Message? = null
        channel(roomKey).messages.sendMessage(Message.options().withBody(body), object : CallbackListener<Message>() {
            override fun onSuccess(result: Message) { sent = result }
        })
        waitFor("$alias sent $body") { sent != null }
    }
}
