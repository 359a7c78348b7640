/*
 * Holds the process-wide client that creates chat and call modules for a user alias, tracks the
 * client state and relays module events to client and module observers. init builds a module for
 * each SDK that PrivatorSDK exposes, registers it with a global exception handler and starts
 * listening; moduleObserver records each module's readiness and moves the client to RUNNING. Push
 * payloads enter through handleNotification and are either passed to a ready module or stored and
 * replayed by observeNotification once modules report ready, starting the client from the stored
 * logged-in alias if needed. pause and resume are gated by the state and the keep-listening flag,
 * and dispose tears everything down back to UNINITIALIZED.
 */
package com.privator.android_sdk.client

import android.annotation.SuppressLint
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import com.badoo.mobile.util.WeakHandler
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_common.observer.BaseObserverCollection
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.ForegroundBackgroundOperationsDispatcher
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.CallModule
import com.privator.android_sdk.call.CallModuleImpl
import com.privator.android_sdk.call.ForceDisconnectionInteractor
import com.privator.android_sdk.call.model.CallType
import com.privator.android_sdk.call.notification.internal.CallNotificationChannelMigration
import com.privator.android_sdk.chat.ChatModule
import com.privator.android_sdk.chat.ChatModuleImpl
import com.privator.android_sdk.chat.ChatModuleLazyInitiator
import com.privator.android_sdk.chat.notification.internal.ChatNotificationStore
import com.privator.android_sdk.chat.notification.internal.NotificationDatabase
import com.privator.android_sdk.exceptions.GlobalExceptionHandler
import com.privator.android_sdk.exceptions.RecoverableComponent
import com.privator.android_sdk.exceptions.RecoveryStrategy
import com.privator.android_sdk.intent.PrivatorIntent
import com.privator.android_sdk.intent.call.CallCapabilities
import com.privator.android_sdk.intent.call.CallDisplayMode
import com.privator.android_sdk.intent.call.CallImpl
import com.privator.android_sdk.intent.call.CallIntentBuilder
import com.privator.android_sdk.intent.call.IncomingCallOptions
import com.privator.android_sdk.module.PrivatorModule
import com.privator.android_sdk.module.PrivatorModuleObservable
import com.privator.android_sdk.module.PrivatorModuleObserver
import com.privator.android_sdk.module.PrivatorModuleStatus
import com.privator.android_sdk.module.BasePrivatorModule
import com.privator.android_sdk.module.InitializationException
import com.privator.android_sdk.notification.PrivatorNotificator
import com.privator.android_sdk.notification.models.NotificationResponse
import com.privator.android_sdk.notification.models.NotificationResponseType
import com.privator.android_sdk.screen_sharing.ScreenSharingModule
import com.privator.android_sdk.utils.LoggedUserStorage
import com.privator.android_sdk.utils.UserCacheUtils
import com.privator.android_sdk.utils.isPrivatorCallUIException
import com.privator.android_sdk.utils.isPrivatorChatUIException
import com.privator.android_sdk.utils.isPrivatorFrameworkException
import com.privator.android_sdk.utils.runOnUiThread
import com.privator.android_sdk.utils.provider.UserContactManager
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.IncomingCall
import com.privator.communication_center.call_client.CallClient
import java.lang.reflect.Proxy
import java.util.ArrayList
import java.util.Deque
import java.util.HashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque
import kotlin.reflect.KClass

/**
 * PrivatorSDKClient.<br></br>
 * To obtain a PrivatorSDKClient instance call [getInstance]
 */
class PrivatorSDKClient
/**
 * Private constructor
 */
private constructor() : PrivatorSDKClientInterface, RecoverableComponent {

    // Log tag used for the error messages written by init.
    private val TAG = "PRIVATOR ANDROID SDK CLIENT"

    // Alias the client was last initialized with; init compares it with the new alias to decide
    // whether to clear caches, showCallActivity removes it from the call participants, and
    // clearUserCache resets it to null.
    override var myAlias: String? = null

    // Inside this class the state changes only through changeState, which also notifies client
    // observers.
    override var state = PrivatorSDKClientState.UNINITIALIZED

    // Guards startListening so the modules are asked to listen once until stopListening resets it.
    private var hasAddedIncomingEventsObserver = false

    // Records that listening was requested; stopListening leaves it true, so pause and resume use
    // it to stop and restart listening around a pause, and only dispose resets it.
    private var isListeningForNotifications: Boolean = false

    // When true, pause and resume return immediately; set from the init options and persisted with
    // the logged user.
    private var keepListeningForEventsInBackground = false

    // Reads the context from the PrivatorSDK singleton on first use, so PrivatorSDK must already be
    // set up by then or the !! throws.
    private val applicationContext: Context by lazy { (PrivatorSDK.getInstance()!! as PrivatorSDK).applicationContext }

    // The getter ignores the backing field and returns callModuleImpl.
    override var callModule: CallModule? = null
        get() = callModuleImpl

    // The getter ignores the backing field and returns chatModuleImpl.
    override var chatModule: ChatModule? = null
        get() = chatModuleImpl

    // Added as a process lifecycle observer in init and removed again in dispose.
    private var foregroundBackgroundOperationDispatcher: ForegroundBackgroundOperationsDispatcher? = null

    // Created on the first init by addGlobalExceptionHandler; dispose uses it only after its early
    // return for UNINITIALIZED.
    private lateinit var privatorGlobalExceptionHandler: GlobalExceptionHandler

    // A dynamic proxy: every call on the observable interface is forwarded to a
    // BaseObserverCollection, which is given a main-looper WeakHandler and a single-thread
    // executor for delivering callbacks to the registered client observers.
    internal var privatorSDKClientObservers: PrivatorSDKClientObservable = Proxy.newProxyInstance(PrivatorSDKClientObservable::class.java.classLoader, arrayOf<Class<*>>(PrivatorSDKClientObservable::class.java), BaseObserverCollection<PrivatorSDKClientObserver>(WeakHandler(Looper.getMainLooper()), Executors.newSingleThreadExecutor())) as PrivatorSDKClientObservable

    // Same proxy arrangement for module observers; observeNotification is added to this collection
    // temporarily while notification payloads are pending.
    private val privatorModuleObservers: PrivatorModuleObservable = Proxy.newProxyInstance(PrivatorModuleObservable::class.java.classLoader, arrayOf<Class<*>>(PrivatorModuleObservable::class.java), BaseObserverCollection<PrivatorModuleObserver>(WeakHandler(Looper.getMainLooper()), Executors.newSingleThreadExecutor())) as PrivatorModuleObservable

    // Readiness flag per module class: init seeds false for each SDK present, ready sets true,
    // paused or failed sets false, and any true value means the client has at least one working
    // module.
    private val initializedModules = HashMap<KClass<*>, Boolean>()

    internal var chatModuleImpl: ChatModuleImpl? = null
    internal var callModuleImpl: CallModuleImpl? = null

    // Filled by initChatModule and initCommunicationCenter, chat first when both exist, and
    // cleared on dispose.
    override val modules: MutableList<PrivatorModule> = ArrayList()

    // Captured at construction, so PrivatorSDK must already exist when getInstance first creates
    // the client, or the cast of null throws.
    private val privatorSdk: PrivatorSDK = PrivatorSDK.getInstance() as PrivatorSDK

    // Passed to every module constructor; it updates initializedModules, forwards the event to the
    // module observers and derives the client-level callbacks from it.
    private var moduleObserver: PrivatorModuleObserver = object : PrivatorModuleObserver {
        override fun onModuleFailed(module: PrivatorModule, throwable: Throwable) {
            initializedModules[module::class] = false
            privatorModuleObservers.onModuleFailed(module, throwable)
        }

        override fun onModulePaused(module: PrivatorModule) {
            initializedModules[module::class] = false
            privatorModuleObservers.onModulePaused(module)
            // onClientStopped fires only when the client was RUNNING and no module is left ready;
            // the state itself stays RUNNING here, since only pause sets PAUSED.
            if (state == PrivatorSDKClientState.RUNNING && !initializedModules.values.contains(true))
                privatorSDKClientObservers.onClientStopped()
        }

        override fun onModuleReady(module: PrivatorModule) {
            initializedModules[module::class] = true
            privatorModuleObservers.onModuleReady(module)
            val wasRunning = state == PrivatorSDKClientState.RUNNING
            changeState(PrivatorSDKClientState.RUNNING)
            // With chat and call both present, the first module ready finds wasRunning false and
            // fires onClientReady, while the second finds RUNNING and fires nothing; after a
            // pause, a module becoming ready fires it again.
            if (!wasRunning && initializedModules.values.contains(true))
                privatorSDKClientObservers.onClientReady()

            // if module is a chat module and callSdk is null, then start the chat module
            if (module is ChatModule && privatorSdk.callSdk == null)
                // Without a call SDK nothing else starts the chat module; with one,
                // ChatModuleLazyInitiator does it instead.
                chatModuleImpl?.start()
        }

        override fun onModuleStatusChanged(module: PrivatorModule, moduleStatus: PrivatorModuleStatus) {
            privatorModuleObservers.onModuleStatusChanged(module, moduleStatus)
        }
    }

    // Temporary observer added by startSDKFromNotification: it replays stored payloads once the
    // matching module is ready and removes itself when none remain, or as soon as any module fails
    // or pauses.
    private val observeNotification: PrivatorModuleObserver = object : PrivatorModuleObserver {

        override fun onModuleReady(module: PrivatorModule) {
            val sdk: PrivatorSDK = PrivatorSDK.getInstance()!! as PrivatorSDK

            if (module is CallModule && callNotificationPayload != null) {
                // The second callback pauses the client when the app is not in the foreground; the
                // first does nothing.
                callModuleImpl?.handleNotification(sdk.applicationContext, callNotificationPayload!!, {}, {
                    runOnUiThread {
                        val client = getInstance() as PrivatorSDKClient
                        if (!ForegroundBackgroundOperationsDispatcher.isForeground) client.pause()
                    }
                })
                // Cleared right after handing off so the removal check below can succeed.
                callNotificationPayload = null
            }
            if (module is ChatModule && !chatNotificationPayloads.isEmpty())
                handleChatNotificationWhenReadyOrRunning()
            // While payloads remain, the observer stays registered to catch a later ready or
            // CONNECTED event.
            if (callNotificationPayload == null && chatNotificationPayloads.isEmpty())
                removeModuleObserver(this)
        }

        override fun onModuleFailed(module: PrivatorModule, throwable: Throwable) = removeModuleObserver(this)

        override fun onModulePaused(module: PrivatorModule) = removeModuleObserver(this)

        override fun onModuleStatusChanged(module: PrivatorModule, moduleStatus: PrivatorModuleStatus) {
            // Chat payloads are also replayed when the chat module reaches CONNECTED, covering a
            // chat module that reported ready earlier.
            if (module is ChatModule && moduleStatus == PrivatorModuleStatus.CONNECTED && !chatNotificationPayloads.isEmpty())
                handleChatNotificationWhenReadyOrRunning()
        }

        private fun handleChatNotificationWhenReadyOrRunning() {
            while (!chatNotificationPayloads.isEmpty()) {
                // Payloads are added with addFirst and taken with removeLast, so they are handled
                // oldest first: A then B arriving gives the deque [B, A], and A is handled first.
                chatModuleImpl?.handleNotification((PrivatorSDK.getInstance()!! as PrivatorSDK).applicationContext, chatNotificationPayloads.removeLast(),
                        {
                            runOnUiThread {
                                val client = getInstance() as PrivatorSDKClient
                                if (!ForegroundBackgroundOperationsDispatcher.isForeground) client.pause()
                            }
                        },
                        {
                            runOnUiThread {
                                val client = getInstance() as PrivatorSDKClient
                                if (!ForegroundBackgroundOperationsDispatcher.isForeground) client.pause()
                            }
                        })
            }
        }
    }

    // Only one pending call payload is kept, so a newer one replaces an older one; it also serves
    // as the duplicate check in handleCallNotification.
    private var callNotificationPayload: String? = null
    // A LinkedBlockingDeque, a thread-safe deque, holding every chat payload not yet handed to the
    // chat module.
    private var chatNotificationPayloads: Deque<String> = LinkedBlockingDeque()

    // Created in initCommunicationCenter with the modules existing at that moment and unregistered
    // in removeObservers.
    internal var userForceDisconnectInteractor: ForceDisconnectionInteractor? = null

    // lazy initiator for the chat module while communication center is running
    internal var chatModuleLazyInitiator: ChatModuleLazyInitiator? = null

    companion object {

        /**
         * Volatile for the double-checked locking in getInstance; each read through the getter
         * first touches PrivatorSDK.getInstance().
         */
        @Volatile
        private var mInstance: PrivatorSDKClient? = null
            get() {
                // access the PrivatorSDK instance before the client one
                PrivatorSDK.getInstance()
                return field
            }

        /**
         * PrivatorSDKClient instance.
         * @return the PrivatorSDKClient instance
         */
        @JvmStatic
        fun getInstance(): PrivatorSDKClientInterface {
            // Double-checked locking: the unsynchronized check skips the lock once the instance
            // exists, and the second check inside the lock stops two threads from each creating
            // one.
            if (mInstance == null) {
                synchronized(PrivatorSDKClient::class.java) {
                    if (mInstance == null)
                        mInstance = PrivatorSDKClient()
                }
            }
            return mInstance!!
        }

        /**
         * Replaces the singleton under the same lock that getInstance uses.
         */
        @JvmStatic
        internal fun setSingletonInstance(privatorSDKClient: PrivatorSDKClient) = synchronized(PrivatorSDKClient::class.java) { mInstance = privatorSDKClient }
    }


    /**
     * Adds a PrivatorModuleObserver capable of receiving [PrivatorModule] callbacks.
     * @param privatorModuleObserver the module observer that observes for [PrivatorModule] callbacks
     */
    @Suppress("unused")
    override fun addModuleObserver(privatorModuleObserver: PrivatorModuleObserver) = privatorModuleObservers.add(privatorModuleObserver)

    /**
     * Adds a PrivatorSDKClientObserver capable of receiving [PrivatorSDKClient] callbacks.
     * @param privatorSDKClientObserver the client observer that observes [PrivatorSDKClient] callbacks
     */
    @Suppress("unused")
    override fun addObserver(privatorSDKClientObserver: PrivatorSDKClientObserver) = privatorSDKClientObservers.add(privatorSDKClientObserver)


    // Clears chat data only when a chat SDK is present, then disposes; when the client is
    // UNINITIALIZED, the final dispose does nothing.
    override fun clearUserCache() {
        // clear cached users
        UserCacheUtils.clearCache(applicationContext)
        // clear the stored logged user
        LoggedUserStorage.clearLoggedUser(applicationContext)
        // clear chat user cache and chat notifications
        if (privatorSdk.chatSdk != null) {
            ChatClient.getInstance().clearUserCache()
            NotificationDatabase.deleteAllNotifications(applicationContext)
        }
        // clear all posted notifications
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // cancelAll removes every notification this app has posted, not only those from the SDK.
        notificationManager.cancelAll()

        // re-generate Notification channels for calls
        CallNotificationChannelMigration.migrate(applicationContext)

        myAlias = null
        // dispose returns at once if the client is already UNINITIALIZED, as it is when init calls
        // this method.
        dispose()
    }

    // isPaused is captured before the action runs; if the client was paused or the app was in the
    // background, pause is called again after declining.
    internal fun declineCall(call: CallImpl) {
        val isPaused = state === PrivatorSDKClientState.PAUSED || !ForegroundBackgroundOperationsDispatcher.isForeground
        // The cast throws ClassCastException if the ongoing call is not an IncomingCall.
        val incomingCall = call.ongoingCall as IncomingCall
        PrivatorNotificator.notificationAction(CallModule::class, this) {
            incomingCall.decline(Call.DeclineReason.NONE)
            if (isPaused)
                pause()
        }
    }

    // The early return makes repeated calls harmless; the state is changed first so observers see
    // UNINITIALIZED before teardown, and the module references stay set, so the next init checks
    // canInit on them.
    override fun dispose() {
        if (state == PrivatorSDKClientState.UNINITIALIZED)
            return

        changeState(PrivatorSDKClientState.UNINITIALIZED)

        hasAddedIncomingEventsObserver = false
        isListeningForNotifications = false
        keepListeningForEventsInBackground = false

        // clear modules
        chatModuleImpl?.let {
            it.destroy()
            privatorGlobalExceptionHandler.unregisterComponent(it)
        }
        callModuleImpl?.let {
            it.destroy()
            privatorGlobalExceptionHandler.unregisterComponent(it)
        }
        modules.clear()
        UserContactManager.cancelAll()
        foregroundBackgroundOperationDispatcher?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        removeObservers()
        // The client unregisters itself and stops the handler, which init restarts through
        // addGlobalExceptionHandler.
        privatorGlobalExceptionHandler.unregisterComponent(this)
        privatorGlobalExceptionHandler.stop()
    }

    // The client itself performs no recovery; onPreRecovery reports the error and disposes
    // instead.
    override fun getFailureRecoveryStrategy(throwable: Throwable) = RecoveryStrategy.NO_OPERATION

    /**
     * Handle the notification. If the client is already initialized the notification handling is done immediately.
     * Otherwise the client is initialized using user userAlias stored from previous login.
     * Should be called when a push notification is received by the application
     * @param context the context
     * @param payload the payload of the push notification
     */
    override fun handleNotification(context: Context, payload: String) = runOnUiThread {
        // Runs on the UI thread; a payload whose namespace is CHAT goes to the chat path, and any
        // other value goes to the call path.
        val namespace = privatorSdk.gson.fromJson(payload, NotificationResponse::class.java).namespace
        if (namespace == NotificationResponseType.CHAT)
            handleChatNotification(context, payload)
        else
            handleCallNotification(context, payload)
    }

    // Like declineCall, isPaused is taken before the action so the client is paused again
    // afterwards if it was paused or backgrounded.
    internal fun hangupCall() {
        val isPaused = state === PrivatorSDKClientState.PAUSED || !ForegroundBackgroundOperationsDispatcher.isForeground
        PrivatorNotificator.notificationAction(CallModule::class, this) {
            val ongoingCall = CallClient.getInstance().ongoingCall
            // a ringing call has to be declined before hanging up
            if (ongoingCall?.status == Call.Status.RINGING)
                (ongoingCall as IncomingCall).decline(Call.DeclineReason.NONE)
            // With no ongoing call nothing is hung up, but pause may still run.
            ongoingCall?.hangUp(Call.EndReason.HANGUP)
            if (isPaused)
                pause()
        }
    }

    // The client claims only Privator framework exceptions that are neither chat UI nor call UI
    // exceptions.
    override fun hasFailedWithThrowable(throwable: Throwable) = throwable.isPrivatorFrameworkException() && !throwable.isPrivatorChatUIException() && !throwable.isPrivatorCallUIException()

    // Observers get onClientError before dispose clears them.
    override fun onPreRecovery(recoverStrategy: RecoveryStrategy, throwable: Throwable) {
        privatorSDKClientObservers.onClientError(throwable)
        dispose()
    }

    @SuppressLint("NewApi")
    override fun pause() {
        // Returns without pausing when background listening is kept, when the client is not
        // RUNNING, or when the call module reports it cannot be paused.
        if (keepListeningForEventsInBackground || state !== PrivatorSDKClientState.RUNNING || (callModuleImpl != null && !callModuleImpl!!.canBePaused))
            return

        // stopListening keeps isListeningForNotifications true, so resume knows to restart
        // listening.
        if (isListeningForNotifications)
            stopListening()

        callModuleImpl?.stop()
        chatModuleImpl?.stop()
        // The only place the state becomes PAUSED.
        changeState(PrivatorSDKClientState.PAUSED)
    }

    override fun removeModuleObserver(privatorModuleObserver: PrivatorModuleObserver) = privatorModuleObservers.remove(privatorModuleObserver)

    override fun removeObserver(privatorSDKClientObserver: PrivatorSDKClientObserver) = privatorSDKClientObservers.remove(privatorSDKClientObserver)

    // Clears both observer collections, including any pending observeNotification, and detaches
    // the lazy chat initiator and the force-disconnect interactor.
    override fun removeObservers() {
        privatorSDKClientObservers.clear()
        privatorModuleObservers.clear()
        chatModuleLazyInitiator?.disable()
        userForceDisconnectInteractor?.unregister()
    }

    @SuppressLint("NewApi")
    override fun resume() {
        // Works only from PAUSED and does not set RUNNING itself; the state returns to RUNNING
        // only when moduleObserver receives onModuleReady.
        if (keepListeningForEventsInBackground || state !== PrivatorSDKClientState.PAUSED)
            return

        if (isListeningForNotifications)
            startListening()

        callModuleImpl?.resume()
        chatModuleImpl?.resume()
    }

    internal fun resumeCallActivity() {
        PrivatorNotificator.notificationAction(CallModule::class, this) {
            // Moves the ongoing call to the FOREGROUND display mode.
            callModuleImpl?.setDisplayMode(callModuleImpl!!.ongoingCall!!, CallDisplayMode.FOREGROUND)
        }
    }

    internal fun showCallActivity(call: CallImpl, extras: Bundle?, autoAnswer: Boolean) {
        // check if call activity is already started to perform an in screen action
        if (PrivatorCallActivity.getInstance() != null) {
            // When the call activity already exists, the call is only brought to the foreground
            // and, for autoAnswer on an incoming call, answered without a new intent.
            callModuleImpl?.setDisplayMode(call, CallDisplayMode.FOREGROUND)
            if (autoAnswer)
                (call.ongoingCall as? IncomingCall)?.answer()
            return
        }

        PrivatorNotificator.notificationAction(CallModule::class, this) {
            // Builds the participant list without the user: callees [me, bob], caller alice and
            // myAlias me give [me, bob, alice] minus me, which is [bob, alice]; list minus element
            // removes only the first match.
            val key = (call.callInfo.callees!! + call.callInfo.caller!! - myAlias!!).toCollection(ArrayList())
            // Any call type other than AUDIO_ONLY or AUDIO_UPGRADABLE opens an audio-video call.
            val builder: CallIntentBuilder = when (call.callInfo.type) {
                CallType.AUDIO_ONLY -> PrivatorIntent.Builder().startWithAudioCall(applicationContext)
                CallType.AUDIO_UPGRADABLE -> PrivatorIntent.Builder().startWithAudioUpgradableCall(applicationContext)
                else -> PrivatorIntent.Builder().startWithAudioVideoCall(applicationContext)
            }
            // A null extras becomes an empty Bundle for the options and capabilities, and non-null
            // extras are also copied onto the intent below.
            val intent = builder.with(key)._asIncomingCall(applicationContext)
                    .withOptions(IncomingCallOptions(extras ?: Bundle()).apply {
                        if (autoAnswer) withAutoAnswer()
                    })
                    .withCapabilities(CallCapabilities(extras ?: Bundle()))
                    ._newTask()
                    .build()
            if (extras != null)
                intent.putExtras(extras)
            // Started from the application context, not from an activity.
            applicationContext.startActivity(intent)
        }
    }

    @SuppressLint("NewApi")
    internal fun showChatActivity(userAlias: String, channelId: String, extras: Bundle?) {

        PrivatorNotificator.notificationAction(ChatModule::class, this) {

            // delete all local notifications related to this channel
            ChatNotificationStore.deleteNotifications(applicationContext, channelId)

            // Stored notifications for the channel are deleted first, then the chat screen opens
            // for userAlias.
            val intent = PrivatorIntent.Builder().startWithChat(applicationContext).with(userAlias)._newTask().build()

            if (extras != null)
                intent.putExtras(extras)

            applicationContext.startActivity(intent)
        }
    }

    /**
     * Start listening for incoming events on the modules.
     */
    @SuppressLint("NewApi")
    override fun startListening() {
        // The request is recorded before the guard, so it is remembered even when the modules are
        // already listening.
        isListeningForNotifications = true
        if (hasAddedIncomingEventsObserver)
            return
        callModuleImpl?.startListening()
        chatModuleImpl?.startListening()
        hasAddedIncomingEventsObserver = true
    }

    /**
     * Stop listening for incoming events on the modules.
     */
    @SuppressLint("NewApi")
    override fun stopListening() {
        // Resets only the guard flag, so a later startListening reaches the modules again.
        callModuleImpl?.stopListening()
        chatModuleImpl?.stopListening()
        hasAddedIncomingEventsObserver = false
    }

    // The handler is created once and reused, while start and registerComponent run on every init
    // with the current default uncaught exception handler.
    private fun addGlobalExceptionHandler() {
        // handle uncaught exceptions
        if (!::privatorGlobalExceptionHandler.isInitialized) {
            privatorGlobalExceptionHandler = GlobalExceptionHandler(privatorSdk.applicationContext as Application)
        }
        privatorGlobalExceptionHandler.start(Thread.getDefaultUncaughtExceptionHandler())
        privatorGlobalExceptionHandler.registerComponent(this)
    }

    private fun handleCallNotification(context: Context, payload: String) {

        // check if the notification has not been processed yet
        if (callNotificationPayload == payload)
            // A payload equal to the pending one is ignored.
            return

        // check if the module has failed and so don't handle any notification
        if (callModuleImpl?.status === PrivatorModuleStatus.FAILED)
            // A FAILED call module means the payload is neither stored nor handled.
            return

        // check if the callclient is running and so needs to handle notification directly
        if (state === PrivatorSDKClientState.RUNNING && callModuleImpl != null && callModuleImpl!!.isReady) {
            // A RUNNING client with a ready call module handles the payload at once; both
            // callbacks clear the pending payload, and the second also pauses the client if the
            // app is in the background.
            callModuleImpl?.handleNotification(context, payload,
                    {
                        // clear the handled payload
                        callNotificationPayload = null
                    },
                    {
                        // try to pause sdk if not in foreground
                        callNotificationPayload = null
                        val client = getInstance() as PrivatorSDKClient
                        if (!ForegroundBackgroundOperationsDispatcher.isForeground) client.pause()
                    })
            return
        }

        // store the notification payload
        callNotificationPayload = payload
        // start sdk and add observer to this class module in order to handle the notification payload
        startSDKFromNotification(context)

        // check if the module is paused to call resume (if not this should be done on ready callback)
        if (callModuleImpl?.status === PrivatorModuleStatus.PAUSED)
            // If the client is not UNINITIALIZED, startSDKFromNotification does not run init, so a
            // PAUSED call module is resumed here; its ready callback then lets observeNotification
            // deliver the stored payload.
            callModuleImpl!!.resume()
    }

    private fun handleChatNotification(context: Context, payload: String) {

        // skip if the chat module is already connected
        if (chatModuleImpl?.status === PrivatorModuleStatus.CONNECTED)
            // A payload arriving while chat is CONNECTED is neither queued nor passed to the
            // module.
            return

        // check if the module has failed and so don't handle any notification
        if (chatModuleImpl?.status === PrivatorModuleStatus.FAILED)
            return


        // store the notification payload
        chatNotificationPayloads.addFirst(payload)

        // if the ChatModule has not yet initied send it back to the SDK
        if (state !== PrivatorSDKClientState.RUNNING && state !== PrivatorSDKClientState.PAUSED && (chatModuleImpl == null || !chatModuleImpl!!.isReady)) {
            // start sdk and add observer to this class module in order to handle the notification payload
            startSDKFromNotification(context)
            // When the client is neither RUNNING nor PAUSED and chat is not ready, the payload
            // stays queued for observeNotification; a RUNNING or PAUSED client goes on to direct
            // handling even if chat is not ready.
            return
        }

        // If module is ready to consume the notification directly
        // send it to the ChatModuleImpl

        while (!chatNotificationPayloads.isEmpty())
            // Drains the queue oldest first; both callbacks pause the client when the app is in
            // the background.
            chatModuleImpl?.handleNotification(context, chatNotificationPayloads.removeLast(),
                    {
                        val client = getInstance() as PrivatorSDKClient
                        if (!ForegroundBackgroundOperationsDispatcher.isForeground) client.pause()
                    },
                    {
                        val client = getInstance() as PrivatorSDKClient
                        if (!ForegroundBackgroundOperationsDispatcher.isForeground) client.pause()
                    }
            )
    }

    // Returns false and reports a module failure if an existing chat module refuses
    // reinitialization; otherwise a new module replaces any earlier reference.
    private fun initChatModule(userAlias: String): Boolean {
        if (chatModuleImpl != null && !chatModuleImpl!!.canInit) {
            privatorModuleObservers.onModuleFailed(chatModuleImpl!!, InitializationException("The Chat module was already initialized!"))
            return false
        }

        chatModuleImpl = ChatModuleImpl(applicationContext, userAlias, moduleObserver)
        modules.add(chatModuleImpl!!)
        privatorGlobalExceptionHandler.registerComponent(chatModuleImpl!!)

        // without a call sdk the chat module is started on its own once ready
        if (privatorSdk.callSdk == null)
            // Without a call SDK, moduleObserver starts the chat module once it reports ready.
            return true

        // else let a lazy initiator start the chat module together with the call client
        chatModuleLazyInitiator = ChatModuleLazyInitiator(applicationContext, myAlias!!, CallClient.getInstance(), chatModuleImpl!!)
        // init sets myAlias before calling this, so the alias read on the line above is present on
        // that path.
        chatModuleLazyInitiator?.enable()
        return true
    }

    // Runs after initChatModule, so the force-disconnect interactor receives the chat module too
    // when one exists.
    private fun initCommunicationCenter(userAlias: String): Boolean {

        if (callModuleImpl != null && !callModuleImpl!!.canInit) {
            privatorModuleObservers.onModuleFailed(callModuleImpl!!, InitializationException("The Call module was already initialized!"))
            return false
        }
        callModuleImpl = CallModuleImpl(applicationContext, userAlias, moduleObserver)
        // listOfNotNull leaves out a missing chat module.
        userForceDisconnectInteractor = ForceDisconnectionInteractor(applicationContext, listOfNotNull<BasePrivatorModule>(callModuleImpl, chatModuleImpl))
        userForceDisconnectInteractor?.register()
        modules.add(callModuleImpl!!)
        privatorGlobalExceptionHandler.registerComponent(callModuleImpl!!)
        return true
    }

    // Setting the current state again is ignored, so observers get onClientStatusChange only on a
    // real change.
    private fun changeState(newClientState: PrivatorSDKClientState) {
        if (state === newClientState)
            return

        state = newClientState
        privatorSDKClientObservers.onClientStatusChange(newClientState)
    }

    private fun startSDKFromNotification(context: Context) {
        // With no stored alias nothing happens and the payload just stays stored.
        val loggedUserAlias = LoggedUserStorage.getLoggedUserAlias(context)
        if (loggedUserAlias != null) {
            addModuleObserver(observeNotification)
            if (state == PrivatorSDKClientState.UNINITIALIZED) {
                val keepListeningForIncomingEvents = LoggedUserStorage.keepsListeningInBackground(context)
                // Restarts the client with the alias and background-listening flag saved by the
                // previous init.
                init(loggedUserAlias, PrivatorSDKClientOptions.Builder().keepListeningForEventsInBackground(keepListeningForIncomingEvents).build())
                startListening()
            }
            if (isListeningForNotifications)
                // startListening returns early when modules already listen, so repeating it after
                // init is harmless.
                startListening()
        }
    }

    override fun init(userAlias: String, options: PrivatorSDKClientOptions?) {
        // prevent multiple initializations
        if (state != PrivatorSDKClientState.UNINITIALIZED) {
            // Any state other than UNINITIALIZED is rejected with an error to observers.
            privatorSdk.logger?.error(TAG, "Client already initialized or userAlias is blank!")
            privatorSDKClientObservers.onClientError(PrivatorSDKClientException("You can't initialize more than one PrivatorSDKClient instance! Please dispose the existing instance"))
            return
        }

        // prevent empty userAlias
        if (userAlias.isBlank()) {
            privatorSdk.logger?.error(TAG, "Client UserAlias is blank!")
            privatorSDKClientObservers.onClientError(PrivatorSDKClientException("You can't initialize PrivatorSDKClient instance with empty userAlias!"))
            return
        }

        // check migrations, e.g. Notification channels for calls
        CallNotificationChannelMigration.migrate(applicationContext)

        // Switching users clears caches; the state is UNINITIALIZED here, so the dispose inside
        // clearUserCache returns immediately.
        if (myAlias != null && myAlias != userAlias)
            clearUserCache()

        // INITIALIZING lasts until the first module reports ready.
        changeState(PrivatorSDKClientState.INITIALIZING)
        var atLeastOneModuleHasBeenRegistered = false

        myAlias = userAlias

        // A null options or a null value keeps the previous flag.
        options?.keepListeningForIncomingCallsInBackground?.let {
            keepListeningForEventsInBackground = it
        }

        // Must run before the modules are created, since initChatModule and
        // initCommunicationCenter register them with the lateinit handler.
        addGlobalExceptionHandler()

        // Persisted so startSDKFromNotification can restart the client from a push later.
        LoggedUserStorage.saveLoggedUser(applicationContext, userAlias, keepListeningForEventsInBackground)

        foregroundBackgroundOperationDispatcher = ForegroundBackgroundOperationsDispatcher().also {
            ProcessLifecycleOwner.get().lifecycle.addObserver(it)
        }

        // init chat module and check if it has been initialized
        if (privatorSdk.chatSdk != null) {
            // Seeded false so onModulePaused and onModuleReady can tell whether any module is
            // ready.
            initializedModules[ChatModuleImpl::class] = false
            atLeastOneModuleHasBeenRegistered = initChatModule(userAlias)
        }

        // init call module and check if it has been initialized
        if (privatorSdk.callSdk != null) {
            initializedModules[CallModuleImpl::class] = false
            // A chat success is kept when the call module fails: chat true and call false still
            // give true.
            atLeastOneModuleHasBeenRegistered = if (initCommunicationCenter(userAlias)) true else atLeastOneModuleHasBeenRegistered
        }

        // Reached when neither SDK is present or each existing module refused to initialize.
        if (!atLeastOneModuleHasBeenRegistered) {
            privatorSDKClientObservers.onClientError(PrivatorSDKClientException("Failed to initialize any of the modules required!!"))
            dispose()
            return
        }

        // Module listening starts right after the modules exist.
        startListening()
    }


    // Stops screen sharing on the call activity, if one exists, inside a notification action for
    // ScreenSharingModule.
    internal fun stopScreenShare() = PrivatorNotificator.notificationAction(ScreenSharingModule::class, this) { (PrivatorCallActivity.getInstance())?.stopScreenSharing() }
}
