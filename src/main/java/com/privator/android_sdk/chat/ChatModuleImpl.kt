package com.privator.android_sdk.chat

import android.content.Context
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.badoo.mobile.util.WeakHandler
import com.privator.android_chat_sdk.ChatAuthenticationException
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.ChatClientObserver
import com.privator.android_chat_sdk.ChatClientState
import com.privator.android_chat_sdk.IncomingChatMessage
import com.privator.android_chat_sdk.OnIncomingChatMessageObserver
import com.privator.android_chat_sdk.OnNotificationObserver
import com.privator.android_common.observer.BaseObserverCollection
import com.privator.android_sdk.ForegroundBackgroundOperationsDispatcher
import com.privator.android_sdk.chat.notification.internal.ChatNotificationStore
import com.privator.android_sdk.exceptions.RecoveryStrategy
import com.privator.android_sdk.exceptions.RecoveryStrategy.NO_OPERATION
import com.privator.android_sdk.intent.chat.Chat
import com.privator.android_sdk.module.AuthenticationException
import com.privator.android_sdk.module.PrivatorModuleObserver
import com.privator.android_sdk.module.PrivatorModuleStatus
import com.privator.android_sdk.module.PrivatorModuleStatus.CONNECTED
import com.privator.android_sdk.module.PrivatorModuleStatus.CONNECTING
import com.privator.android_sdk.module.PrivatorModuleStatus.DISCONNECTED
import com.privator.android_sdk.module.PrivatorModuleStatus.FAILED
import com.privator.android_sdk.module.PrivatorModuleStatus.INITIALIZING
import com.privator.android_sdk.module.PrivatorModuleStatus.READY
import com.privator.android_sdk.module.PrivatorModuleStatus.RECONNECTING
import com.privator.android_sdk.module.BasePrivatorModule
import com.privator.android_sdk.notification.PrivatorNotificator
import com.privator.android_sdk.notification.BroadcastNotifierFactory
import com.privator.android_sdk.utils.isPrivatorChatSDKException
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Implementation of the [ChatModule] that takes care of the whole chat events life cycle.
 *
 * @param context the application context
 * @param userAlias the user alias
 * @param privatorModuleObserver the observer for module events
 */
internal class ChatModuleImpl(context: Context, userAlias: String, privatorModuleObserver: PrivatorModuleObserver) :
        BasePrivatorModule(context, userAlias, privatorModuleObserver), ChatModule {

    companion object {
        const val TAG = "Chat Module"
    }

    private var isChatStarted = false

    override var reconnectionAttempts: Int = 0

    // observers are notified through a proxy dispatching the calls to the whole collection
    private val chatObservers: ChatObserverCollection = run {
        val handler = WeakHandler(Looper.getMainLooper())
        val service: ExecutorService? = Executors.newSingleThreadExecutor()
        if (service != null)
            // Every call on the returned ChatObserverCollection goes to the BaseObserverCollection, which
            // forwards it to each registered ChatObserver through the main-looper handler and the
            // single-thread executor.
            Proxy.newProxyInstance(ChatObserverCollection::class.java.classLoader, arrayOf(ChatObserverCollection::class.java),
                    BaseObserverCollection<ChatObserver>(handler, service)) as ChatObserverCollection
        else
            Proxy.newProxyInstance(ChatObserverCollection::class.java.classLoader, arrayOf(ChatObserverCollection::class.java),
                    BaseObserverCollection<ChatObserver>(handler)) as ChatObserverCollection
    }
    /**
     * Built the same way as chatObservers, but with a separate handler and executor, so UI events
     * and chat events are dispatched independently.
     */
    private val chatUIObservers: ChatUIObserverCollection = run {
        val handler = WeakHandler(Looper.getMainLooper())
        val service: ExecutorService? = Executors.newSingleThreadExecutor()
        if (service != null)
            Proxy.newProxyInstance(ChatUIObserverCollection::class.java.classLoader, arrayOf(ChatUIObserverCollection::class.java),
                    BaseObserverCollection<ChatUIObserver>(handler, service)) as ChatUIObserverCollection
        else
            Proxy.newProxyInstance(ChatUIObserverCollection::class.java.classLoader, arrayOf(ChatUIObserverCollection::class.java),
                    BaseObserverCollection<ChatUIObserver>(handler)) as ChatUIObserverCollection
    }
    /**
     * Get the status of the module, true if a new connection can be created by the [start] method, false otherwise.
     */
    override val canInit: Boolean
        get() = ChatClient.getInstance().state == ChatClientState.UNINITIALIZED
    /**
     * Get the status of the module
     */
    override var status: PrivatorModuleStatus = DISCONNECTED
    /**
     * Method invoked when an incoming message is received on the chat module
     */
    private val incomingChatObserver = object : OnIncomingChatMessageObserver {

        override fun onIncomingChatMessage(incomingChatMessage: IncomingChatMessage) {
            // save notification when received
            ChatNotificationStore.saveNotification(context, incomingChatMessage)
            PrivatorNotificator.notifyChatListeners(context, privatorSdk, incomingChatMessage)
            privatorSdk.logger?.info(TAG, "on incoming chat message...")
        }
    }
    /**
     * Method receiving operation related events on the chat module
     */
    private val chatClientObserver: ChatClientObserver = object : ChatClientObserver {

        // Only authentication errors fail the module. Any other connection error just marks it
        // DISCONNECTED.
        override fun onChatClientConnectionError(throwable: Throwable) {
            // handle chat client connection failure with recoverable exceptions
            if (throwable is ChatAuthenticationException) failed(AuthenticationException("Authentication failed!"))
            else statusChanged(DISCONNECTED)
        }

        override fun onStatusChange(status: ChatClientState) {
            // Once the module has FAILED, client state changes are ignored, so a later ONLINE or
            // OFFLINE cannot bring it back. resume() and reconnect() use the same guard.
            if (this@ChatModuleImpl.status == FAILED) return

            when (status) {
                ChatClientState.UNINITIALIZED, ChatClientState.INITIALIZED -> statusChanged(DISCONNECTED)
                ChatClientState.INITIALIZING -> statusChanged(INITIALIZING)
                ChatClientState.CONNECTING -> statusChanged(CONNECTING)
                // OFFLINE is passed to moduleReady(). start() only proceeds from READY, so the
                // chat connects only after the client has reported OFFLINE.
                ChatClientState.OFFLINE -> moduleReady()
                ChatClientState.ONLINE -> {
                    // A successful connection resets the counter, so reconnectionAttempts counts
                    // consecutive reconnects since the last ONLINE.
                    reconnectionAttempts = 0
                    statusChanged(CONNECTED)
                }
                ChatClientState.STOPPED -> paused()
            }
        }
    }

    /**
     * Every ChatObserver call on this proxy goes to the broadcast notifier, which is created with
     * the CHAT_EVENT_ACTION string.
     */
    private val broadcastNotifier: ChatObserver = Proxy.newProxyInstance(
            ChatObserver::class.java.classLoader,
            arrayOf(ChatObserver::class.java),
            BroadcastNotifierFactory.AbstractBroadcastNotifier(context, "com.privator.android_sdk.CHAT_EVENT_ACTION")
    ) as ChatObserver

    init {
        // The state observer is added before init(), so states the client reports during init are
        // not missed.
        ChatClient.getInstance().addChatClientStateObserver(chatClientObserver)
        // The broadcast notifier is added like any other observer, so removeAllChatObservers()
        // also removes it.
        addChatObserver(broadcastNotifier)

        // init twilio chat client
        ChatClient.getInstance().init(privatorSdk.applicationContext, userAlias)
    }

    /**
     * Tells if the moduleImpl is ready to operate, otherwise it needs to be started again.
     */
    override val isReady: Boolean
        get() = status == CONNECTED || status == READY
    /**
     * Invoked when a chat ui state change happen.
     *
     * @param chat Chat the event refers to
     * @param activity AppCompatActivity activity attached to the chat ui
     * @param chatException ChatException reason of the activity error
     */
    fun notifyChatEnded(chat: Chat, activity: AppCompatActivity, chatException: ChatException? = null) {
        // The activity is wrapped in a WeakReference, so observers holding the event do not keep
        // it alive after it is destroyed.
        if (chatException != null) chatUIObservers.onActivityError(chat, WeakReference(activity), chatException)
        else chatUIObservers.onActivityDestroyed(chat, WeakReference(activity))
    }

    /**
     * Invoked when a chat ui state change happen.
     *
     * @param chat Chat the event refers to
     * @param activity AppCompatActivity activity attached to the chat ui
     */
    fun notifyChatStarted(chat: Chat, activity: AppCompatActivity) =
            chatUIObservers.onActivityStarted(chat, WeakReference(activity))

    override fun addChatObserver(observer: ChatObserver) {
        // contains() answers through a callback, so add() happens inside it. This keeps the same
        // observer from being registered twice.
        chatObservers.contains(observer) { contained ->
            if (!contained) chatObservers.add(observer)
        }
    }

    override fun addChatUIObserver(observer: ChatUIObserver) {
        chatUIObservers.contains(observer) { contained ->
            if (!contained) chatUIObservers.add(observer)
        }
    }

    override fun removeChatObserver(observer: ChatObserver) {
        chatObservers.remove(observer)
    }

    override fun removeChatUIObserver(observer: ChatUIObserver) {
        chatUIObservers.remove(observer)
    }

    override fun removeAllChatObservers() {
        chatObservers.clear()
    }

    override fun removeAllChatUIObservers() {
        chatUIObservers.clear()
    }

    /**
     * Define a failed state and call failed in [BasePrivatorModule].
     *
     * @param error [Throwable] generic failure error
     */
    override fun fail(error: Throwable) {
        // get chat activity
        PrivatorChatActivity.instance?.apply {
            // make visible finish
            finishWithError(error.message ?: "")
        }
        // dispose chat twilio client
        ChatClient.getInstance().apply {
            // fail() disposes the client and also clears the user cache. destroy() only disposes
            // it.
            dispose()
            clearUserCache()
        }
        // mark the module as "dead"
        failed(error)
    }

    /**
     * Start chat if the module is ready.
     */
    internal fun start() {
        // start() does nothing unless the module is READY. A call while CONNECTING or CONNECTED
        // does not restart the client.
        if (status != READY) return
        reconnectionAttempts = 0
        statusChanged(CONNECTING)
        ChatClient.getInstance().start()
    }

    /**
     * Stop the chat client.
     */
    override fun stop() {
        reconnectionAttempts = 0
        ChatClient.getInstance().stop()
    }

    fun handleNotification(context: Context, payload: String, successCallback: () -> Unit, errorCallback: () -> Unit) {
        // An uninitialized client cannot parse the payload, so the caller gets errorCallback right
        // away.
        if (ChatClient.getInstance().state == ChatClientState.UNINITIALIZED) {
            privatorSdk.logger?.error(TAG, "handleNotification error: You must have the PrivatorSDKClient running!")
            errorCallback.invoke()
            return
        }

        // While the app is in the foreground and connected, the payload is refused and
        // errorCallback is invoked.
        if (ForegroundBackgroundOperationsDispatcher.isForeground && status == CONNECTED) {
            privatorSdk.logger?.warn(TAG, "handleNotification error: You should not handle a notification while in foreground and running!")
            errorCallback.invoke()
            return
        }

        ChatClient.getInstance().handleNotification(payload, object : OnNotificationObserver {
            override fun onSuccess(chatMessage: IncomingChatMessage) {
                privatorSdk.logger?.info(TAG, "Handling notification payload...")
                privatorSdk.logger?.debug(TAG, "Notification handle payload success: $chatMessage")
                PrivatorNotificator.notifyChatListeners(context, privatorSdk, chatMessage)
                successCallback.invoke()
            }

            override fun onError(error: String) {
                privatorSdk.logger?.error(TAG, "Notification handle payload error: $error")
                errorCallback.invoke()
            }
        })
    }

    /**
     * Method to start listening to incoming chat messages
     */
    override fun startListening() {
        // The same incomingChatObserver instance is added here and removed in stopListening(), so
        // removal matches the registration.
        ChatClient.getInstance().addIncomingChatMessageObserver(incomingChatObserver)
    }

    /**
     * Method to stop listening to incoming chat messages
     */
    override fun stopListening() {
        ChatClient.getInstance().removeIncomingChatMessageObserver(incomingChatObserver)
    }

    /**
     * Object handling the resume chat client
     */
    override fun resume() {
        if (status == FAILED) return
        ChatClient.getInstance().resume()
    }

    /**
     * Get the error recovery strategy for the throwable.
     *
     * @param throwable
     * @return [RecoveryStrategy]
     */
    override fun getFailureRecoveryStrategy(throwable: Throwable): RecoveryStrategy = NO_OPERATION

    /**
     * Called right after the module enter the "recovery" status.
     *
     * @param recoverStrategy [RecoveryStrategy]
     * @param throwable [Throwable]
     */
    override fun onPreRecovery(recoverStrategy: RecoveryStrategy, throwable: Throwable) {
        // The module observer is told about the failure before destroy() tears down the client and
        // the observers.
        privatorModuleObserver.onModuleFailed(this, throwable)
        destroy()
    }

    /**
     * Object handling the destroy of the moduleImpl.
     */
    override fun destroy() {
        // The counter is reset here, as in start() and stop(), so a new session begins counting
        // from 0.
        reconnectionAttempts = 0
        PrivatorChatActivity.instance?.finish()
        ChatClient.getInstance().dispose()
        removeAllObservers()
    }

    /**
     * Check if a throwable used for calling a failed operation is belonging to the sdk.
     */
    override fun hasFailedWithThrowable(throwable: Throwable): Boolean = throwable.isPrivatorChatSDKException()

    /**
     * Object handling the attempt to restart the moduleImpl.
     */
    override fun reconnect() {
        if (status == FAILED) return
        // For example, three reconnects without reaching ONLINE leave the count at 3; the next
        // ONLINE resets it to 0.
        reconnectionAttempts++
        statusChanged(RECONNECTING)
        ChatClient.getInstance().start()
    }
}
