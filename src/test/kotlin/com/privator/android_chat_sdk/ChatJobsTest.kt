/*
 * End-to-end Robolectric tests run the chat client against the shared test server and against
 * other users' devices built by `RemoteUser`. Each test makes a fresh client singleton and
 * database, then follows the module's order: `init`, wait for OFFLINE, `start`, wait for ONLINE.
 * The tests cover the state sequence with token retries, creating and reusing channels, delivery
 * and read indexes, typing, storage across a restart, push handling and connectivity changes.
 * `setUp` clears the communication center. `tearDown` disposes the client and shuts down every
 * remote device made through `remoteUser`, so no connection leaks into the next test. Every wait
 * polls with `waitFor`, which idles the main looper.
 */
package com.privator.android_chat_sdk

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.privator.android_chat_sdk.ChatClientState.CONNECTING
import com.privator.android_chat_sdk.ChatClientState.INITIALIZED
import com.privator.android_chat_sdk.ChatClientState.INITIALIZING
import com.privator.android_chat_sdk.ChatClientState.OFFLINE
import com.privator.android_chat_sdk.ChatClientState.ONLINE
import com.privator.android_chat_sdk.model.ContactModel
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import com.privator.android_chat_sdk.viewholders.MessageViewHolder
import com.twilio.chat.CallbackListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {

    /**
     * Each remote device made through `remoteUser` is kept here so `tearDown` can shut it down,
     * even when the test fails part-way.
     */
    private val remoteUsers = mutableListOf<RemoteUser>()

    private fun remoteUser(alias: String) = RemoteUser(alias).also { remoteUsers += it }

    /** A new process: no chat set up yet. */
    @Before
    fun setUp() = ChatCommunicationCenter.setInstance(null)

    @After
    fun tearDown() {
        // The client instance is null when a test never created one, hence the safe call.
        ChatClient.instance?.dispose()
        remoteUsers.forEach { it.client.shutdown() }
    }

    @Test
    fun clientConnectsForAUserAndTellsItsStateObservers() {
        // `init` both returns the center and installs it as the singleton, which the assertion
        // below checks.
        val center = ChatCommunicationCenter.init(chatBuilder())
        assertSame(center, ChatCommunicationCenter.instance)
        val client = freshChatClient()
        val states = CopyOnWriteArrayList<ChatClientState>()
        val errors = CopyOnWriteArrayList<Throwable>()
        val observer = object : ChatClientObserver {
            override fun onChatClientConnectionError(throwable: Throwable) { errors += throwable }
            override fun onStatusChange(status: ChatClientState) { states += status }
        }
        // The observer is added before `init`, so the INITIALIZING state is recorded too.
        client.addChatClientStateObserver(observer)
        // An app the server does not know gets no chat token: the client goes offline and tries again.
        center.app_id = "unknown-app"
        // `init` alone only reaches OFFLINE, and connecting needs `start`.
        client.init(app, "ann")
        waitFor("offline") { states.lastOrNull() == OFFLINE }
        client.start()
        waitFor("token refused") { errors.isNotEmpty() }
        // each retry waits longer than the last: at once, then after 1 s, 2 s, ...
        val refused = System.currentTimeMillis()
        waitFor("a while") { System.currentTimeMillis() - refused > 1500 }
        // After the first refusal, only the immediate retry and the one after 1 s can have run by
        // about 1.5 s. That gives two or three refusals, and the range allows for timing.
        assertTrue("${errors.size} refusals", errors.size in 2..3)
        // With the known app id restored, the next retry gets a token and the client comes online.
        center.app_id = APP_ID
        waitFor("online") { states.lastOrNull() == ONLINE }
        assertTrue(errors[0] is ChatAuthenticationException)
        // The first five states are the init path and one failed connect. The last two are the
        // successful connect, whatever number of refused attempts came between.
        assertEquals(listOf(INITIALIZING, INITIALIZED, OFFLINE, CONNECTING, OFFLINE), states.take(5))
        assertEquals(listOf(CONNECTING, ONLINE), states.takeLast(2))
        assertEquals("ann", client.chatClient!!.myIdentity)
        // A successful connection resets the retry counter to 0.
        assertEquals(0, client.reconnectionAttempts)
    }

    @Test
    fun openingAChatCreatesOrFindsItsChannelAndJoinsIt() {
        val ben = remoteUser("ben")
        val client = freshChatClient()
        client.init(app, "ada")
        waitFor("offline") { client.state == OFFLINE }
        // as the chat screen does: the chat is asked for while the client still connects
        client.start()
        // Opening the chat waits for it to be ready and for its channel to reach JOINED, even
        // though `start` was called just before.
        val chat = client.openChatScreen("ben")
        // The room key joins both aliases with "#", with the local user first.
        assertEquals("ada#ben", chat.roomKey)
        // `single` also checks that the other user sees exactly one subscribed channel.
        val channel = ben.client.channels.subscribedChannels.single()
        assertEquals("ada#ben", channel.uniqueName)
        assertEquals(channel.sid, client.channelRepository!!.channels!!["ada#ben"]!!.sid)
        val channels = PrivatorChatDatabase.getDatabase(app).channelDao()
        // The database is read off the main thread, which it refuses, and the server id is stored
        // asynchronously, hence the wait.
        waitFor("server id stored") { offMain { channels.getChannelByLocalId("ada#ben")?.serverId } == channel.sid }

        var again: String? = null
        // A second open must find the existing channel and not create one.
        client.openChat("ben", object : OnChatReadyListener {
            override fun onChatReady(roomStructureKey: String, contactModel: ContactModel) { again = roomStructureKey }
            override fun onChatReadyError(t: Throwable) = throw t
        })
        waitFor("found again") { again == "ada#ben" }
        // The other side still has just the one channel, with the same sid.
        assertEquals(listOf(channel.sid), ben.client.channels.subscribedChannels.map { it.sid })
    }

    @Test
    fun messagesReachTheOtherSideAndReadsMoveTheReadState() {
        val cody = remoteUser("cody")
        // `connect` runs init, start and the wait for the first channel retrieval to finish.
        val client = freshChatClient().connect("cal")
        val chat = client.openChatScreen("cody")
        cody.send(chat.roomKey, "hello")
        waitFor("hello shown") { chat.list.any { it.messageBody == "hello" && it.author == "cody" } }
        // shown is read: cal's read horizon, as cody's device sees it, reaches the message
        val codyChannel = cody.channel(chat.roomKey)
        // Index 0 is the channel's first message. Showing it on screen advances the local user's
        // consumed index as the other device sees it.
        waitFor("cal's read") { codyChannel.members.membersList.single { it.identity == "cal" }.lastConsumedMessageIndex == 0L }

        chat.controller.sendTextMessage("hi cody")
        waitFor("cody got it") { cody.received.any { it.author == "cal" } }
        val sent = cody.received.single { it.author == "cal" }
        assertEquals("hi cody", sent.messageBody)
        // A sent message carries an attribute whose key ends with the sender's alias.
        assertTrue(sent.attributes.has("pending_insertion_cal"))
        // cody reads it: cal's chat shows it seen and keeps cody's horizon with the channel
        codyChannel.messages.advanceLastConsumedMessageIndexWithResult(sent.messageIndex, object : CallbackListener<Long>() {
            override fun onSuccess(result: Long) = Unit
        })
        // `lastSeenMessageIndex` is static on the view holder, so it reflects the most recent chat
        // shown in this process.
        waitFor("seen") { MessageViewHolder.lastSeenMessageIndex == sent.messageIndex }
        val channels = PrivatorChatDatabase.getDatabase(app).channelDao()
        waitFor("horizon stored") { offMain { channels.getChannelByLocalId(chat.roomKey)?.lastConsumptionMessageIndex } == sent.messageIndex }

        // what cody sends while cal's client is stopped is cal's last unread message once it runs again
        chat.activity.pause().stop().destroy()
        client.stop()
        cody.send(chat.roomKey, "still there?")
        client.resume()
        var last: IncomingChatMessage? = null
        // The answer arrives through the listener, so the test waits for it below.
        client.getLastUnreadMessageForChat("cody", object : OnLastUnreadMessageListener {
            override fun onLastUnreadMessage(lastMessage: IncomingChatMessage) { last = lastMessage }
        })
        waitFor("last unread") { last != null }
        // The last unread message names the room key as its channel.
        assertEquals(listOf("cody", "still there?", chat.roomKey), listOf(last!!.author, last!!.messageBody, last!!.channelId))
    }

    @Test
    fun typingIsSeenByTheOtherSide() {
        val dora = remoteUser("dora")
        val client = freshChatClient().connect("dan")
        val screen = ChatScreen()
        val chat = client.openChatScreen("dora", screen)
        val doraChannel = dora.channel(chat.roomKey)
        // The screen reports the other user online once the controller watches them, and the
        // typing checks wait for that.
        waitFor("dora watched") { "dora online true" in screen.events }
        chat.controller.isTyping()
        // Each side types: the other device records the local typing, and the local screen reports
        // the remote typing.
        doraChannel.typing()
        waitFor("typing seen") { dora.typing == listOf("dan started") && "typing true" in screen.events }
        // typing ends when no more comes for a while
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        waitFor("typing ended") { dora.typing == listOf("dan started", "dan ended") && "typing false" in screen.events }
        // Shutting down the remote client makes the screen report the user offline.
        dora.client.shutdown()
        waitFor("dora gone") { "dora online false" in screen.events }
    }

    @Test
    fun channelsAndMessagesOutliveAClientRestart() {
        val fred = remoteUser("fred")
        val client = freshChatClient().connect("gil")
        val chat = client.openChatScreen("fred")
        fred.send(chat.roomKey, "one")
        fred.send(chat.roomKey, "two")
        waitFor("shown") { chat.list.count { it.author == "fred" } == 2 }
        chat.controller.sendTextMessage("three")
        waitFor("sent") { fred.received.any { it.author == "gil" } }
        // The screen is destroyed so its messages are saved before the simulated restart.
        chat.activity.pause().stop().destroy()

        // a new process: the stored chat is there before any connection, and shows its messages
        val restarted = freshChatClient()
        restarted.init(app, "gil")
        waitFor("offline") { restarted.state == OFFLINE }
        // Before any connection, the stored channels hold only this chat.
        assertEquals(setOf(chat.roomKey), restarted.channelRepository!!.chatDbChannels!!.keys)
        val shown = restarted.showChat(chat.roomKey)
        // Stored messages come back newest first. The filter drops list rows that are not chat
        // messages.
        waitFor("stored messages shown") { shown.list.filter { it.isChatValidMessage() }.map { it.messageBody } == listOf("three", "two", "one") }
    }

    @Test
    fun chatPushIsStoredForItsChat() {
        val client = freshChatClient()
        client.init(app, "eve")
        waitFor("offline") { client.state == OFFLINE }
        // The push names both participants, and the local user plus the sender decide the local
        // room key.
        val data = JSONObject().put("id", "IM1").put("channel_id", "CH1").put("participants", JSONArray(listOf("eve", "finn")))
            .put("index", "0").put("sender", "finn").put("body", "ping").put("type", "text").put("creation_date", "2024-05-01T10:00:00.000Z")
        val push = JSONObject().put("event", "on_message_sent").put("event_version", "1.0").put("namespace", "chat").put("data", data)
        val results = CopyOnWriteArrayList<Any>()
        val observer = object : OnNotificationObserver {
            override fun onSuccess(chatMessage: IncomingChatMessage) { results += chatMessage }
            override fun onError(error: String) { results += error }
        }
        client.handleNotification(push.toString(), observer)
        waitFor("handled") { results.size == 1 }
        val message = results[0] as IncomingChatMessage
        // The message maps to room key "eve#finn", with the sender as author and the other
        // participant as receiver.
        assertEquals(listOf("eve#finn", "finn", "eve", "ping"), listOf(message.channelId, message.author, message.receiver, message.messageBody))
        // A positive id shows the message was stored as a database row.
        assertTrue(message.id > 0)
        // The push's channel id is kept as the stored chat's server id.
        assertEquals("CH1", client.channelRepository!!.chatDbChannels!!["eve#finn"]!!.serverId)

        // The same push a second time is refused as already stored.
        client.handleNotification(push.toString(), observer)
        waitFor("refused") { results.size == 2 }
        // `put` changes `push` itself, so this call sends the same data under an event name the
        // handler does not support.
        client.handleNotification(push.put("event", "on_call").toString(), observer)
        waitFor("refused") { results.size == 3 }
        assertEquals("Message already stored on database!", results[1])
        assertTrue((results[2] as String).contains("on_call is not supported"))
    }

    @Test
    fun connectivityChangesPauseAndResumeTheClient() {
        val client = freshChatClient().connect("hal")
        // The shadow connectivity manager sets the active network that the connectivity broadcast
        // below is checked against.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Going offline also drops the loaded channels, so both are checked.
        waitFor("offline") { client.state == OFFLINE && client.channelRepository?.channels == null }
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Back online, the client reconnects and loads its channels again.
        waitFor("online again") { client.state == ONLINE && client.channelRepository?.channels != null }
    }
}
