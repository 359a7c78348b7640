/*
 * Runs one process-wide chat session over a Twilio chat client and moves it through the
 * ChatClientState values. init registers a connectivity receiver, preferences and the local
 * channel and message repositories. The repository callback then moves the state from INITIALIZED
 * to OFFLINE, and later from OFFLINE to ONLINE. start and resume call connect, which fetches an
 * auth token; a listener then builds the Twilio client through createClient. stop, dispose and
 * clearUserCache tear everything down through offlineMode, and each state change is broadcast to
 * registered observers.
 */
package com.privator.android_chat_sdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentFilter
import androidx.lifecycle.ProcessLifecycleOwner
import com.privator.android_chat_sdk.ChatClientState.CONNECTING
import com.privator.android_chat_sdk.ChatClientState.INITIALIZED
import com.privator.android_chat_sdk.ChatClientState.INITIALIZING
import com.privator.android_chat_sdk.ChatClientState.OFFLINE
import com.privator.android_chat_sdk.ChatClientState.ONLINE
import com.privator.android_chat_sdk.ChatClientState.STOPPED
import com.privator.android_chat_sdk.ChatClientState.UNINITIALIZED
import com.privator.android_chat_sdk.commons.ConnectionStatusChangeReceiver
import com.privator.android_chat_sdk.commons.IO
import com.privator.android_chat_sdk.commons.ioThread
import com.privator.android_chat_sdk.commons.preferences.ChatPreferencesManager
import com.privator.android_chat_sdk.model.ChatOpeningRequest
import com.privator.android_chat_sdk.model.NotificationIncomingChatMessage
import com.privator.android_chat_sdk.model.NotificationResponse
import com.privator.android_chat_sdk.model.RetrieveLastMessagesRequest
import com.privator.android_chat_sdk.networking.chat.ChatRequestManager
import com.privator.android_chat_sdk.networking.listeners.ChatCreatedListener
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import com.privator.android_chat_sdk.persistence.ChannelRepository
import com.privator.android_chat_sdk.persistence.ChannelRepositoryCallback
import com.privator.android_chat_sdk.persistence.ChannelRepositoryInstance
import com.privator.android_chat_sdk.persistence.ChatMessageRepository
import com.privator.android_chat_sdk.persistence.PersistenceStrategyOnChatClosed
import com.privator.android_chat_sdk.persistence.entities.ChatDbChannel
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.android_chat_sdk.utils.ForegroundBackgroundOperationsDispatcher
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.twilio.chat.CallbackListener
import com.twilio.chat.Channel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.lang.reflect.Type

/**
 * ChatClient
 * <p>
 * The ChatClient is a Singleton
 * <p>
 * It is responsible to :
 * <ul>
 * <li>Initialise the core stack.</li>
 * <li>Make openChat calls to open chat providing a chat controller.</li>
 * <li>It subscribes to connection change broacast receiver to catch network changes like (offline, wifi, cellular).</li>
 * </ul>
 * <p>
 */
internal open class ChatClient private constructor() : ChatClientInstance {

    /**
     * Every use dereferences this with !!, so init must run before the repositories, createClient
     * or message paging are used; reading it before init throws because it is lateinit.
     */
    internal lateinit var applicationContext: WeakReference<Context>
    override var myAlias: String? = null
    /**
     * In this class the state changes through changeState, which is what notifies observers.
     */
    override var state: ChatClientState = UNINITIALIZED

    private var connectionStatusChangeReceiver: ConnectionStatusChangeReceiver = ConnectionStatusChangeReceiver()
    /**
     * Set only after registerReceiver succeeds in init; dispose checks it before unregistering the
     * receiver.
     */
    private var hasRegisteredConnectionStatusReceiver: Boolean = false
    /**
     * Written by start and read by connect. resume can only reconnect if start was called while
     * the client was initialized.
     */
    private var hasRequestedChatClientStart: Boolean = false
    private val foregroundBackgroundObserver = ForegroundBackgroundOperationsDispatcher()
    override var channelRepository: ChannelRepositoryInstance? = null
    override var chatMessageRepository: ChatMessageRepository? = null
    internal var currentChatController: ChatController? = null
    internal var currentChatOpeningRequest: ChatOpeningRequest? = null
    internal var currentChatRoomStructureKey: String? = null
    internal val TAG = "PRIVATOR CHAT CLIENT"
    /**
     * Both broadcasters are created on first use, so a client that is never observed does not
     * allocate them.
     */
    internal val onIncomingChatObservable: IncomingChatMessageBroadcaster by lazy { IncomingChatMessageBroadcaster() }
    internal val chatClientObservers: ChatClientObservable by lazy { ChatClientObservable() }

    /**
     * Receives repository events. A synced channel is handed to the open chat controller and
     * serves a pending last-message request. The online and offline readiness events drive the
     * OFFLINE and ONLINE transitions, each only from a single expected state.
     */
    private val onChannelRepositoryReadyListener: ChannelRepositoryCallback = object : ChannelRepositoryCallback {

        override fun onChannelRepositorySynced(localID: String) {
            currentChatController?.setupChannel(localID)
            // The list is scanned only when it is non-empty. Only the first request whose alias is
            // a substring of the synced local id is served, and its listener must be non-null or
            // !! throws.
            if (retrieveLastMessagesRequests.isEmpty()) return
            retrieveLastMessagesRequests.find { localID.contains(it.alias) }?.let {
                getLastUnreadMessageForChat(it.alias, it.onLastUnreadMessage!!)
            }
        }

        override fun onChannelRepositoryReady() {
            // Promotes only OFFLINE to ONLINE. In CONNECTING, STOPPED or any other state this
            // event leaves the state unchanged.
            if (state != OFFLINE) return
            changeState(ONLINE)
        }

        override fun onChannelRepositoryReadyOffline() {
            // Only a freshly INITIALIZED client drops to OFFLINE here; init sets INITIALIZED
            // before building the repositories so this transition can happen.
            if (state != INITIALIZED) return
            changeState(OFFLINE)
        }
    }
    internal var twilioClientState: com.twilio.chat.ChatClient.SynchronizationStatus? = null
    internal var chatClient: com.twilio.chat.ChatClient? = null
    internal var retrieveLastMessagesRequests: MutableList<RetrieveLastMessagesRequest> = mutableListOf()

    /**
     * Reset to zero by init, connect and onConnected before a new connection cycle starts.
     */
    internal var reconnectionAttempts = 0
    /**
     * Holds the pending retry job so that onConnected, stop and dispose can cancel it.
     */
    internal var reconnectionJob: Job? = null
    internal var callbackListener: CallbackListener<com.twilio.chat.ChatClient>? = null

    /**
     * Parsing and dispatch run on the IO thread inside HandleNotificationTask rather than on the
     * caller's thread.
     */
    override fun handleNotification(data: String, onNotificationObserver: OnNotificationObserver) {
        IO(HandleNotificationTask(this, onNotificationObserver, data))
    }

    /**
     * Parses a notification payload and notifies the parsed incoming chat message or the error.
     *
     * @param payload the notification payload
     * @param success invoked with the parsed message
     * @param error invoked with the error description
     */
    internal fun parseNotification(payload: String,
                                   success: (NotificationIncomingChatMessage) -> Unit,
                                   error: (String) -> Unit) {
        // The payload is parsed in two passes: first an envelope whose data stays a raw
        // JsonObject, then that data is parsed again as the type mapped from the event name. Any
        // Throwable, including a null ChatCommunicationCenter instance, is reported through error
        // instead of escaping.
        try {
            ChatCommunicationCenter.instance!!.logger?.let {
                it.info(4096, message = "Parsing notification...")
            }
            // The TypeToken keeps the generic argument, which would otherwise be erased when Gson
            // is handed a plain class.
            val responseType: Type = object : TypeToken<NotificationResponse<JsonObject>>() {}.type
            val response: NotificationResponse<JsonObject> = ChatCommunicationCenter.instance!!.gson.fromJson(payload, responseType)
            val supportedType = NotificationEventsSupported.getSupportedType(response.event)
                    ?: throw Throwable("Failed to handle this notification!\nThe event= ${response.event} is not supported from this SDK.\nThe SDK currently supports the following events=${NotificationEventsSupported.getEventNames().keys}")
            // The version check is an exact string match against "1.0", so for example "1.1" or
            // "1" is rejected.
            if (response.event_version != SUPPORTED_NOTIFICATION_API)
                throw Throwable("Failed to handle this notification! Does not support ${response.event_version} version of Notification API.\nPlease forward notifications with $SUPPORTED_NOTIFICATION_API version.")
            ChatCommunicationCenter.instance!!.logger?.let {
                // Serializing the payload String with Gson logs it as a quoted, escaped JSON
                // string literal.
                it.debug(4096, message = ChatCommunicationCenter.instance!!.gson.toJson(payload))
            }
            // The JsonObject is turned back into JSON text so Gson can bind it to the event's
            // concrete type.
            val notification = ChatCommunicationCenter.instance!!.gson.fromJson(response.data.toString(), supportedType)
            if (notification !is NotificationIncomingChatMessage)
                throw Throwable("Failed to handle this notification!\nThis type of payload is not supported from this SDK.")
            // Even when the event is supported, only NotificationIncomingChatMessage results reach
            // success; any other type goes to error.
            success(notification)
        } catch (e: Throwable) {
            error(e.message ?: "Failed to parse the notification payload!!")
        }
    }

    //region PRIVATE FUNCTIONS

    private fun initRepositories() {
        // The database is looked up once per DAO, and each lookup throws if the context has been
        // collected or no database is returned. Only the channel repository receives the readiness
        // callback.
        channelRepository = ChannelRepository(
                PrivatorChatDatabase.provider.getDatabase(applicationContext.get()!!)?.channelDao()!!,
                PrivatorChatDatabase.provider.getDatabase(applicationContext.get()!!)?.channelUserDao()!!,
                onChannelRepositoryReadyListener
        )
        chatMessageRepository = ChatMessageRepository(
                PrivatorChatDatabase.provider.getDatabase(applicationContext.get()!!)?.messageDao()!!
        )
    }

    /**
     * No-op until start has been requested. When a Twilio client already exists, the method
     * returns while still in CONNECTING; otherwise it requests a token for myAlias, which must be
     * non-null here.
     */
    private fun connect() {
        if (!hasRequestedChatClientStart) return
        changeState(CONNECTING)
        reconnectionAttempts = 0
        chatClient?.let { return } ?: performAuth(myAlias!!)
    }


    private fun onOnlineState() {
        // Re-runs the chat opening that was stored before the client came online, using the same
        // alias and listener.
        currentChatOpeningRequest?.let { openChat(it.alias, it.onOnChatReadyListener) }
    }

    internal fun disposeCurrentChatOpeningRequest() {
        currentChatOpeningRequest?.let {
            // The listener is detached before the request is dropped, so a task still holding the
            // request object cannot call back.
            it.onOnChatReadyListener = null
            currentChatOpeningRequest = null
        }
    }

    private fun performAuth(alias: String) {
        ChatRequestManager.requestAuthToken(alias, PerformAuthListener(this))
    }

    //endregion

    override fun init(context: Context, alias: String) {
        // Precondition: a non-empty alias and an UNINITIALIZED client; anything else throws before
        // any side effect.
        if (alias.isEmpty() || state != UNINITIALIZED)
            throw RuntimeException("You can't initialize more than one ChatClient instance! Please dispose the existing instance for the alias= $alias, state= $state")
        val lifecycleOwner = ProcessLifecycleOwner.get()
        lifecycleOwner.lifecycle.addObserver(foregroundBackgroundObserver)
        // Switching to a different alias wipes the previous user's preferences and database. The
        // dispose call inside clearUserCache returns at once here because the state is still
        // UNINITIALIZED.
        if (myAlias != null && myAlias != alias)
            clearUserCache()
        changeState(INITIALIZING)
        applicationContext = WeakReference(context.applicationContext)
        // Connectivity broadcasts from here on feed the connection status receiver.
        applicationContext.get()!!.registerReceiver(connectionStatusChangeReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        hasRegisteredConnectionStatusReceiver = true
        ChatPreferencesManager.init(context.applicationContext, "privator_chat_module_prefs")
        myAlias = alias

        reconnectionAttempts = 0
        // INITIALIZED must be set before initRepositories, because the repository's offline-ready
        // callback only acts in that state.
        changeState(INITIALIZED)

        initRepositories()
    }

    /**
     * Opening runs on the IO thread as an OpenChatTask; the listener may be null.
     */
    override fun openChat(alias: String, onOnChatReadyListener: OnChatReadyListener?) = IO(OpenChatTask(this, alias, onOnChatReadyListener))

    //region CHAT CLIENT LISTENER

    /**
     * Attaches the chat client listener
     *
     * @param client chat client
     */
    internal fun attachClientListener(client: com.twilio.chat.ChatClient) {
        ChatCommunicationCenter.instance?.logger?.let {
            it.verbose(4096, message = "$TAG | attach listener to client...")
        }
        ChatCommunicationCenter.instance?.logger?.let {
            it.debug(4096, message = "$TAG | attach listener to client $client")
        }
        // The Twilio client's events are routed to a ClientEventListener that holds this instance
        // and the client.
        client.setListener(ClientEventListener(this, client))
    }

    //endregion

    /**
     * Gets chat messages for channel
     *
     * @param channel the channel
     */
    internal fun getLastMessagesForChannel(channel: Channel,
                                           observer: OnIncomingChatMessageObserver?,
                                           onLastUnreadMessage: OnLastUnreadMessageListener?) {
        // The lookup is delegated to an IO-thread task instead of querying the channel on the
        // caller's thread.
        IO(LastMessagesForChannelTask(this, channel, observer, onLastUnreadMessage))
    }

    /**
     * Requests the channel messages following the given message, or starting from the channel's last message index.
     *
     * @param channel the channel
     * @param channelLocalId the local id of the channel
     * @param message the message after which the messages are requested
     * @param inputMessages the messages collected so far
     */
    internal fun recursivelyGetMessagesAfter(channel: Channel,
                                             channelLocalId: String,
                                             message: ChatMessage?,
                                             inputMessages: MutableList<ChatMessage>?,
                                             observer: OnIncomingChatMessageObserver?,
                                             onLastUnreadMessage: OnLastUnreadMessageListener?) {
        // Pages through the channel in steps of 50. MessagesAfterListener receives the
        // accumulating list, the channel DAO and the channel, which lets it continue the
        // recursion.
        var messages = inputMessages
        // A null list starts a fresh accumulator, so the first call may pass null.
        if (inputMessages == null) messages = ArrayList()
        var startIndex = 0L
        if (message != null) {
            // Resumes just after the given message: a message with index 12 starts the next page
            // at 13.
            startIndex = message.messageIndex + 1L
        } else {
            // With no message given, the page starts at the channel's last index, so last index 12
            // starts at 12 and includes that message. A null index leaves the start at 0, and a
            // negative index falls back to that same negative value.
            val lastIndex = (channel.lastMessageIndex ?: -1L).takeIf { it >= 0L } ?: channel.lastMessageIndex
            if (lastIndex != null) startIndex = lastIndex
        }
        // Requires a live context and database; !! throws otherwise.
        val channelDao = PrivatorChatDatabase.provider.getDatabase(applicationContext.get()!!)?.channelDao()!!
        channel.messages.getMessagesAfter(startIndex, 50,
                MessagesAfterListener(this, channelLocalId, channelDao, messages!!, onLastUnreadMessage, observer, channel))
    }

    /**
     * Creates the Twilio chat client with the given access token
     *
     * @param token access token
     */
    internal fun createClient(token: String) {
        // Uses default client properties. The creation callback is kept in a field so offlineMode
        // can drop it.
        val properties = com.twilio.chat.ChatClient.Properties.Builder().createProperties()
        callbackListener = ChatClientCreationCallback(this)
        com.twilio.chat.ChatClient.create(applicationContext.get()!!, token, properties, callbackListener!!)
    }

    internal fun canDisplayNotificationForChannel(roomStructureKey: String?): Boolean {
        // True only for a non-null key, and then either when the app is in the background or when
        // another room is open. For example, in the foreground with room "A" open, a notification
        // for "A" is suppressed but one for "B" is shown.
        return roomStructureKey != null && (!ForegroundBackgroundOperationsDispatcher.isForeground() || currentChatRoomStructureKey != roomStructureKey)
    }

    /**
     * Creates the chat for the given alias unless a channel for the room structure key already exists.
     *
     * @param alias the other user's alias
     * @param roomStructureKey the room structure key of the channel
     * @param onOnChatReadyListener notified on chat creation errors
     */
    internal fun createChannelIfNeeded(alias: String, roomStructureKey: String, onOnChatReadyListener: OnChatReadyListener?) {
        // Throws if the repository is null. A channel already live online needs nothing more.
        if (channelRepository?.hasOnlineChannel(roomStructureKey)!!) return
        // A stored channel that already has a non-blank server id also needs no remote creation.
        if (channelRepository?.hasDbChannel(roomStructureKey) == true
                && !channelRepository?.chatDbChannels?.get(roomStructureKey)?.serverId.isNullOrBlank()) return
        // With no stored record, a local record for the key is saved first and creation starts
        // only in the store callback. Otherwise the stored record lacks a server id and creation
        // starts at once.
        if (channelRepository?.hasDbChannel(roomStructureKey) == false) {
            val dbChannel = ChatDbChannel(roomStructureKey, false, "")
            channelRepository?.storeDbChannel(dbChannel) {
                createUserAndRetrieveChannel(alias, onOnChatReadyListener)
            }
        } else {
            createUserAndRetrieveChannel(alias, onOnChatReadyListener)
        }
    }

    private fun createUserAndRetrieveChannel(alias: String, onOnChatReadyListener: OnChatReadyListener?) {
        // On success only a log line is written. Errors are logged and forwarded to the optional
        // ready listener.
        val chatCreatedListener = object : ChatCreatedListener {
            override fun onChatCreated(roomStructureKey: String) {
                ChatCommunicationCenter.instance?.logger?.let {
                    it.verbose(4096, message = "$TAG | new chat created for $alias and channel $roomStructureKey remotely ...")
                }
            }

            override fun onChatCreatedError(throwable: Throwable) {
                ChatCommunicationCenter.instance?.logger?.let {
                    it.error(4096, message = "$TAG | error during chat user creation for alias: $alias ${throwable.message}")
                }
                onOnChatReadyListener?.onChatReadyError(throwable)
            }
        }
        // Without a current alias no request is made and the listener is never called.
        if (myAlias != null) {
            ChatRequestManager.createChat(myAlias!!, alias, chatCreatedListener)
            ChatCommunicationCenter.instance?.logger?.let {
                it.verbose(4096, message = "$TAG | performing user create for user $alias ...")
            }
        }
    }

    /**
     * Change status.
     *
     * @param newClientState the new chat client state
     */
    internal fun changeState(newClientState: ChatClientState) {
        // Setting the same state again is ignored, so observers are notified only on real
        // transitions. Entering ONLINE also replays any pending chat opening.
        if (state == newClientState) return
        state = newClientState
        ChatCommunicationCenter.instance?.logger?.let {
            it.debug(4096, message = "$TAG | changing clientState to  ${newClientState.name}")
        }
        chatClientObservers.onStatusChange(newClientState)
        if (state == ONLINE)
            onOnlineState()
    }

    /**
     * Gets the last unread message for the chat with the given alias.
     *
     * @param alias String id
     */
    override fun getLastUnreadMessageForChat(alias: String, onLastUnreadMessage: OnLastUnreadMessageListener) {
        // Runs on the IO thread as a LastUnreadMessageForChatTask.
        IO(LastUnreadMessageForChatTask(this, alias, onLastUnreadMessage))
    }

    /**
     * Launches the given block with a delay depending on the factor.
     *
     * @param factor the delay factor
     * @param block the block to run
     * @return the launched job
     */
    internal fun retryWithDelayFactor(factor: Int = 1, block: () -> Unit): Job =
            GlobalScope.launch { retryWithDelay(this@ChatClient, factor, block) }

    internal fun onConnected(hasInternetConnection: Boolean) {
        // The open controller is told about connectivity even when there is no Twilio client.
        currentChatController?.isConnected = hasInternetConnection
        if (chatClient == null) return
        // Losing the network cancels any pending retry. Regaining it while an alias is set resets
        // the attempt counter and schedules start with delay factor 0.
        if (!hasInternetConnection) {
            reconnectionJob?.cancel()
            reconnectionJob = null
        } else myAlias?.let {
            reconnectionAttempts = 0
            reconnectionJob = retryWithDelayFactor(0) { start() }
        }
    }

    override fun stop() {
        // Stopping an already stopped or never-initialized client does nothing.
        if (state == STOPPED || state == UNINITIALIZED) return
        reconnectionJob?.cancel()
        reconnectionJob = null
        channelRepository?.pause()
        // The repository is paused and the Twilio client is shut down before observers see
        // STOPPED.
        offlineMode {
            changeState(STOPPED)
        }
    }

    override fun resume() {
        // Only valid from STOPPED. The state goes to OFFLINE, and connect then proceeds only if
        // start was requested earlier.
        if (state != STOPPED) return
        channelRepository?.resume()
        changeState(OFFLINE)
        connect()
    }

    private fun dispose(finishTask: (() -> Unit)?) {
        // Switching to UNINITIALIZED first makes a second dispose call return here, and observers
        // receive that state before they are removed.
        if (state == UNINITIALIZED) return
        changeState(UNINITIALIZED)
        reconnectionJob?.cancel()
        reconnectionJob = null
        applicationContext.get()?.let {
            if (hasRegisteredConnectionStatusReceiver)
                // Failures while unregistering are swallowed so that teardown can continue.
                try {
                    it.unregisterReceiver(connectionStatusChangeReceiver)
                } catch (e: Exception) { // unregistering failures are ignored
                }
        }
        // The repository is disposed with the Twilio client before offlineMode shuts that client
        // down and nulls it.
        chatClient?.let {
            channelRepository?.dispose(it)
        }
        offlineMode {
            currentChatController = null
            chatMessageRepository = null
            channelRepository = null
            // The finish task runs before the observers are removed.
            finishTask?.invoke()
            removeObservers()
        }
    }

    override fun dispose() = dispose(null)


    fun disposeChat(roomStructureKey: String, persistanceStrategyOnChatClosed: PersistenceStrategyOnChatClosed?) {
        if (currentChatOpeningRequest != null)
            // A pending opening request is dropped only when its generated room key matches the
            // chat being closed; myAlias must be non-null.
            if (channelRepository?.generateRoomStructureKey(myAlias!!, currentChatOpeningRequest!!.alias) == roomStructureKey) disposeCurrentChatOpeningRequest()
        // A null strategy or SAVE_ALL_MESSAGES_TO_DB leaves storage alone. Any other strategy is
        // applied first, and then the channel's stored messages are deleted by its local id.
        persistanceStrategyOnChatClosed?.let { strategy ->
            if (strategy != PersistenceStrategyOnChatClosed.SAVE_ALL_MESSAGES_TO_DB)
                channelRepository?.applyPersistenceStrategy(myAlias!!, roomStructureKey, strategy, Runnable {
                    channelRepository?.chatDbChannels!![roomStructureKey]?.let {
                        // The stored channel must have a local id here, or !! throws.
                        val channelId = it.id!!
                        chatMessageRepository?.deleteMessagesForChannel(channelId)
                    }
                })
        }
        ChatRequestManager.reset()
        currentChatRoomStructureKey = null
    }

    /**
     * Shared teardown for stop and dispose. The listener is removed before shutdown so the client
     * stops delivering events, and finishTask runs synchronously after the client is gone.
     */
    internal fun offlineMode(finishTask: (() -> Unit)?) {
        channelRepository?.offline()
        disposeCurrentChatOpeningRequest()
        retrieveLastMessagesRequests.clear()
        chatClient?.removeListener()
        chatClient?.shutdown()
        callbackListener = null
        chatClient = null
        ChatRequestManager.reset()
        finishTask?.invoke()
    }

    override fun addChatClientStateObserver(chatClientObserver: ChatClientObserver) {
        chatClientObservers.addObserver(chatClientObserver)
    }

    override fun addIncomingChatMessageObserver(observer: OnIncomingChatMessageObserver) {
        onIncomingChatObservable.addObserver(observer)
    }

    override fun clearUserCache() {
        // The alias is cleared first, so dispose and later init treat the user as gone. Queued
        // IO-thread work is then discarded before disposal.
        myAlias = null
        ioThread.removeCallbacksAndMessages(null)
        dispose()
        ChatPreferencesManager.clear()
        // Table clearing is posted to the IO thread instead of running on the caller's thread.
        IO {
            applicationContext.get()?.let {
                PrivatorChatDatabase.provider.getDatabase(it)?.clearAllTables()
            }
        }
    }

    override fun removeChatClientStateObserver(chatClientObserver: ChatClientObserver) {
        chatClientObservers.removeObserver(chatClientObserver)
    }

    override fun removeIncomingChatMessageObserver(observer: OnIncomingChatMessageObserver) {
        onIncomingChatObservable.removeObserver(observer)
    }

    override fun removeObservers() {
        chatClientObservers.removeAllObservers()
        onIncomingChatObservable.removeAllObservers()
    }

    override fun start() {
        // The request is remembered only once initialized. Outside OFFLINE nothing connects now,
        // but resume's call to connect honours the flag.
        hasRequestedChatClientStart = state != UNINITIALIZED
        if (state != OFFLINE) return
        connect()
    }


    companion object {

        /**
         * The only notification API version parseNotification accepts.
         */
        private const val SUPPORTED_NOTIFICATION_API = "1.0"
        /**
         * Instance or singleton.
         *
         * @return the chat client
         */
        @JvmStatic
        fun getInstance(): ChatClientInstance {
            // Double-checked locking: the second check inside the lock stops two threads from both
            // creating an instance, and @Volatile makes the assignment visible across threads.
            if (ChatClient.instance == null) {
                synchronized(ChatClient::class.java) {
                    if (ChatClient.instance == null)
                        ChatClient.instance = ChatClient()
                }
            }

            return ChatClient.instance!!
        }
        /**
         * The static instance holds only the application context, and only through a
         * WeakReference.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        internal var instance: ChatClient? = null
    }
}
