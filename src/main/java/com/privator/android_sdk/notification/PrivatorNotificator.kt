/*
 * Routes incoming call, chat, file and screen sharing events to whichever listener fields are set,
 * building for each one an intent, the participants' details and the silent and locked flags that
 * listener call receives. The call and chat paths first move onto the UI thread. When a
 * userDetailsProvider is set, they fetch user details in a GlobalScope coroutine, passing 2500L,
 * and then dispatch. notificationAction runs a block once the SDK client or a given module is
 * usable, starting, resuming or waiting for it as the client's state requires. A listener field
 * that is null at dispatch time means that event reaches nobody.
 */
package com.privator.android_sdk.notification

import android.app.KeyguardManager
import android.content.Context
import android.os.Bundle

import com.privator.android_chat_sdk.IncomingChatMessage
import com.privator.android_sdk.PrivatorComponent
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.FormatContext
import com.privator.android_sdk.call.CallModule
import com.privator.android_sdk.call.CallModuleImpl
import com.privator.android_sdk.call.model.CallInfo
import com.privator.android_sdk.call.model.CallInfoImpl
import com.privator.android_sdk.call.model.toSDK
import com.privator.android_sdk.call.notification.CallNotificationListener
import com.privator.android_sdk.call.notification.CallNotificationType
import com.privator.android_sdk.call.notification.internal.OngoingCallNotification
import com.privator.android_sdk.chat.ChatModule
import com.privator.android_sdk.chat.model.ChatInfoImpl
import com.privator.android_sdk.chat.notification.ChatNotificationListener
import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.android_sdk.client.PrivatorSDKClientOptions
import com.privator.android_sdk.client.PrivatorSDKClientState
import com.privator.android_sdk.file_sharing.model.FileInfo
import com.privator.android_sdk.file_sharing.notification.FileSharingNotificationListener
import com.privator.android_sdk.intent.PrivatorIntent
import com.privator.android_sdk.intent.call.BaseCallOptions
import com.privator.android_sdk.intent.call.CallImpl
import com.privator.android_sdk.intent.call.CallOptions
import com.privator.android_sdk.intent.call.IncomingCallImpl
import com.privator.android_sdk.intent.call.IncomingCallOptions
import com.privator.android_sdk.intent.chat.IncomingChatImpl
import com.privator.android_sdk.intent.file.IncomingFile
import com.privator.android_sdk.intent.screenshare.ScreenShare
import com.privator.android_sdk.module.PrivatorModule
import com.privator.android_sdk.module.PrivatorModuleObserver
import com.privator.android_sdk.module.PrivatorModuleStatus
import com.privator.android_sdk.screen_sharing.model.ScreenShareInfo
import com.privator.android_sdk.screen_sharing.notification.ScreenSharingNotificationListener
import com.privator.android_sdk.sound.isDND
import com.privator.android_sdk.sound.isSilent
import com.privator.android_sdk.utils.LoggedUserStorage
import com.privator.android_sdk.utils.joinUserDetails
import com.privator.android_sdk.utils.provider.UserContactManager
import com.privator.android_sdk.utils.provider.UserDetails
import com.privator.android_sdk.utils.restartApplication
import com.privator.android_sdk.utils.runOnUiThread
import com.privator.android_sdk.whiteboard.notification.WhiteboardNotificationListener
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallType
import com.privator.communication_center.call_client.CallClient

import kotlin.reflect.KClass

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * PrivatorNotificator
 *
 * Dispatches call, chat, file sharing and screen sharing notifications to the registered listeners.
 */
internal object PrivatorNotificator {

    /**
     * The call notification listener
     */
    var callNotificationListener: CallNotificationListener? = null

    /**
     * The chat notification listener
     */
    var chatNotificationListener: ChatNotificationListener? = null

    /**
     * The screensharing notification listener
     */
    var screenSharingNotificationListener: ScreenSharingNotificationListener? = null

    /**
     * The whiteboard notification listener
     */
    var whiteboardNotificationListener: WhiteboardNotificationListener? = null

    /**
     * The file sharing notification listener
     */
    var fileSharingNotificationListener: FileSharingNotificationListener? = null

    /**
     * Holds the observer most recently built by notificationAction; each call replaces it, while
     * observers registered earlier stay on their client until they remove themselves.
     */
    private var observer: PrivatorModuleObserver? = null

    fun showDownloadNotification(applicationContext: Context, fileInfo: FileInfo, extras: Bundle?, title: String?, contentText: String) {
        // Silent means either the ringer is silent or do-not-disturb is on; together with the
        // keyguard lock state it lets the listener pick how intrusive to be.
        val isNotificationSilent = applicationContext.isSilent() || applicationContext.isDND()
        val isPhoneLocked = (applicationContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
        // The same listener is passed into IncomingFile, so the object it receives holds a
        // reference back to it.
        fileSharingNotificationListener?.onIncomingFile(
            IncomingFile(fileInfo, extras, title, contentText, fileSharingNotificationListener!!),
            isNotificationSilent,
            isPhoneLocked
        )
    }

    /**
     * Mirrors showDownloadNotification, only wrapping the data in ScreenShare and targeting the
     * screen sharing listener.
     */
    fun showOngoingScreenSharingNotification(applicationContext: Context, screnShareInfo: ScreenShareInfo, extras: Bundle?, title: String?, contentText: String) {
        val isNotificationSilent = applicationContext.isSilent() || applicationContext.isDND()
        val isPhoneLocked = (applicationContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
        screenSharingNotificationListener?.onScreenSharingEvent(
            ScreenShare(screnShareInfo, extras, title, contentText, screenSharingNotificationListener!!),
            isNotificationSilent,
            isPhoneLocked
        )
    }

    /**
     * useTimer travels to the notification only through the extras Bundle under the "useTimer"
     * key.
     */
    fun showOngoingCallNotification(applicationContext: Context, callInfo: CallInfo, title: String?, contentText: String, useTimer: Boolean = false) {
        val extras = Bundle().apply { putBoolean("useTimer", useTimer) }
        val ongoingNotification = OngoingCallNotification(applicationContext, title, contentText, extras)
        // The listener gets the OngoingCallNotification before show() is called, so it can adjust
        // it first; show() runs even when no listener is set.
        callNotificationListener?.onCreateNotification(callInfo, CallNotificationType.IN_CALL, ongoingNotification)
        ongoingNotification.show()
    }

    /**
     * Notify call listeners
     */
    fun notifyCallListeners(applicationContext: Context, privatorSdk: PrivatorSDK, myAlias: String, call: Call) {
        runOnUiThread {
            // A call without options is skipped, since both the record flag and the call type are
            // read from them.
            if (call.options == null) return@runOnUiThread

            // Only record == true enables recording; false or null gives plain CallOptions.
            val options: BaseCallOptions<*> = if (call.options?.record == true) CallOptions().withRecordingEnabled() else CallOptions()

            // Everyone except the local user, e.g. participants A, B, C with myAlias B gives [A,
            // C]; !! throws if the exclusion list or any alias is null.
            val reachableCallee = ArrayList(call.participants.getParticipantsByExclusion(myAlias)!!.map { it.user.userAlias!! })

            // AUDIO_ONLY and AUDIO_UPGRADABLE get their own starts; any other type, null included,
            // falls to an audio-video call.
            val callIntent =
                when (call.options!!.callType) {
                    CallType.AUDIO_ONLY -> PrivatorIntent.Builder().startWithAudioCall(applicationContext)
                    CallType.AUDIO_UPGRADABLE -> PrivatorIntent.Builder().startWithAudioUpgradableCall(applicationContext)
                    else -> PrivatorIntent.Builder().startWithAudioVideoCall(applicationContext)
                }
                    .with(reachableCallee)
                    ._asIncomingCall(applicationContext)
                    .withOptions(IncomingCallOptions(options._bundle))
                    ._newTask()
                    .build()
            // Unlike reachableCallee this list keeps myAlias; it is filtered out later, when
            // display names are joined.
            val users = call.participants.allParticipants!!.map { it.user.userAlias!! }
            showCallWithNotification(applicationContext, myAlias, privatorSdk, call, callIntent, users)
        }
    }

    /**
     * Notify chat listeners of an incoming chat message
     * @param applicationContext the application context
     * @param privatorSdk the sdk instance
     * @param incomingChatMessage the incoming chat message
     */
    fun notifyChatListeners(applicationContext: Context, privatorSdk: PrivatorSDK, incomingChatMessage: IncomingChatMessage) {
        runOnUiThread {
            // The chat intent is aimed at the message author.
            val chatIntent = PrivatorIntent.Builder()
                .startWithChat(applicationContext)
                .with(incomingChatMessage.author)
                ._newTask()
                .build()

            // With a provider, details are fetched off the UI thread under a key built from the
            // participant list, attached as the "USERS_DETAILS" extra, and the return skips the
            // bare-alias fallback below.
            if (privatorSdk.userDetailsProvider != null) {
                GlobalScope.launch {
                    val key = "chatNotification${incomingChatMessage.participantsAlias}"
                    val users = UserContactManager.fetchUsersDetails(key, incomingChatMessage.participantsAlias, 2500L)
                    chatIntent.putExtra("USERS_DETAILS", users.toList().toTypedArray())
                    showChatNotification(applicationContext, privatorSdk, chatIntent, incomingChatMessage, users)
                }
                return@runOnUiThread
            }

            // Without a provider each alias becomes a bare UserDetails; the LinkedHashSet keeps
            // first-seen order and drops entries that compare equal.
            val users = LinkedHashSet<UserDetails>()
            incomingChatMessage.participantsAlias.forEach {
                users.add(
                    UserDetails.Builder(it)
                        .build()
                )
            }
            showChatNotification(applicationContext, privatorSdk, chatIntent, incomingChatMessage, users)
        }
    }

    /**
     * @suppress
     */
    private fun showCallWithNotification(applicationContext: Context, myAlias: String, privatorSDKClient: PrivatorSDK, call: Call, callIntent: PrivatorIntent, users: List<String>) {
        // Same split as the chat path: a fetch in a coroutine when a provider exists, otherwise
        // bare UserDetails built directly from the aliases.
        if (privatorSDKClient.userDetailsProvider != null)
            GlobalScope.launch {
                // The key is the list's string form, e.g. "callNotification[A, B]", so a fetch
                // already pending for the same participants is cancelled before a new one starts.
                UserContactManager.cancelFetch("callNotification$users")
                val key = "callNotification$users"
                val usersDetails = UserContactManager.fetchUsersDetails(key, users, 2500L).toList()
                callIntent.putExtra("USERS_DETAILS", usersDetails.toTypedArray())
                showCallWithNotificationInternal(applicationContext, myAlias, privatorSDKClient, call, callIntent, usersDetails)
            }
        else
            showCallWithNotificationInternal(applicationContext, myAlias, privatorSDKClient, call, callIntent, users.map { UserDetails.Builder(it).build() })
    }

    /**
     * Because a fetch can delay this call, the call must still be the client's ongoing call;
     * otherwise nothing is shown or registered.
     */
    private fun showCallWithNotificationInternal(applicationContext: Context, myAlias: String, privatorSDKClient: PrivatorSDK, call: Call, callIntent: PrivatorIntent, usersDetails: Iterable<UserDetails>) {
        val ongoingCall = CallClient.getInstance().ongoingCall
        if (ongoingCall?.callID != call.callID)
            return

        val isNotificationSilent = applicationContext.isSilent() || applicationContext.isDND()
        val isPhoneLocked = (applicationContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
        val caller = call.participants.caller.user.userAlias
        // Callees leave out the caller; a null callee list stays null in CallInfo.
        val callee = call.participants.callees?.map { it.user.userAlias!! }?.filter { it != caller!! }

        // The ongoing call is wrapped and set on CallModuleImpl here, before the status checks
        // below, so the module holds it even when no notification follows.
        val callInfo = CallInfoImpl(CallClient.getInstance().ongoingCall!!.callID, direction = call.direction.toSDK(), type = call.options!!.callType!!.toSDK(), caller = caller, callees = callee)
        val ongoingCallImpl = CallImpl(CallClient.getInstance().ongoingCall!!, callInfo)
        (PrivatorSDKClient.getInstance().callModule as CallModuleImpl).ongoingCall = ongoingCallImpl
        val formatContext = FormatContext(PrivatorComponent.CallComponent, true)
        // Status is checked again on the UI thread. An ended, failed, declined or declining call,
        // or no ongoing call at all, gets no incoming-call notification.
        runOnUiThread {
            if (CallClient.getInstance().ongoingCall == null || call.status == Call.Status.ENDED)
                return@runOnUiThread

            if (call.status == Call.Status.FAILED)
                return@runOnUiThread

            if (call.status == Call.Status.DECLINED || call.status == Call.Status.DECLINING)
                return@runOnUiThread

            // The display string joins every participant except the local user, using the SDK's
            // formatter with the call component context.
            callNotificationListener?.onIncomingCall(
                IncomingCallImpl(callInfo, callIntent, usersDetails.filter { it.userAlias != myAlias }.joinUserDetails(privatorSDKClient.userDetailsFormatter, formatContext), call, callNotificationListener!!),
                isNotificationSilent,
                isPhoneLocked
            )
        }
    }

    /**
     * Helper method to handle incoming chat messages
     */
    private fun showChatNotification(applicationContext: Context, privatorSDKClient: PrivatorSDK, chatIntent: PrivatorIntent, incomingChatMessage: IncomingChatMessage, usersDetails: Iterable<UserDetails>) {
        val isNotificationSilent = applicationContext.isSilent() || applicationContext.isDND()
        val isPhoneLocked = (applicationContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
        // chatInfo lists every participant alias, receiver included; only the display string at
        // the next step leaves the receiver out.
        val chatInfo = ChatInfoImpl(incomingChatMessage.author, usersDetails.map { it.userAlias })
        val formatContext = FormatContext(PrivatorComponent.ChatComponent, true)

        val users = usersDetails.filter { it.userAlias != incomingChatMessage.receiver }.joinUserDetails(privatorSDKClient.userDetailsFormatter, formatContext)

        // The listener is called on the UI thread because this method may be running inside the
        // fetch coroutine.
        runOnUiThread {
            chatNotificationListener?.onIncomingChat(IncomingChatImpl(chatInfo, incomingChatMessage, chatIntent, users, chatNotificationListener!!), isNotificationSilent, isPhoneLocked)
        }
    }

    /**
     * @suppress
     */
    fun <T : PrivatorModule> notificationAction(privatorModule: KClass<T>, privatorSdkClient: PrivatorSDKClient, block: () -> Unit) {
        // The observer acts only on modules that are instances of the requested class, and removes
        // itself after the first failure, ready or pause event; status changes are ignored.
        observer = object : PrivatorModuleObserver {
            override fun onModuleFailed(module: PrivatorModule, throwable: Throwable) {
                // A failure of the requested module restarts the application and unregisters the
                // observer.
                if (privatorModule.java.isInstance(module)) {
                    (PrivatorSDK.getInstance() as PrivatorSDK).applicationContext.restartApplication()
                    privatorSdkClient.removeModuleObserver(this)
                }
            }

            override fun onModuleReady(module: PrivatorModule) {
                if (privatorModule.java.isInstance(module)) {
                    // The block is posted to the UI thread and the observer is removed straight
                    // after, so this observer triggers it at most once.
                    runOnUiThread {
                        block()
                    }
                    privatorSdkClient.removeModuleObserver(this)
                }
            }

            override fun onModulePaused(module: PrivatorModule) {
                if (privatorModule.java.isInstance(module)) {
                    privatorSdkClient.removeModuleObserver(this)
                }
            }

            override fun onModuleStatusChanged(module: PrivatorModule, moduleStatus: PrivatorModuleStatus) {
            }

        }

        val applicationContext = (PrivatorSDK.getInstance() as PrivatorSDK).applicationContext
        // With no stored logged-in alias the app is restarted and the block never runs.
        val userLogged: String = LoggedUserStorage.getLoggedUserAlias(applicationContext) ?: run {
            (PrivatorSDK.getInstance() as PrivatorSDK).applicationContext.restartApplication()
            return
        }

        // An already running client runs the block at once, and the observer built above is never
        // registered.
        if (privatorSdkClient.state == PrivatorSDKClientState.RUNNING) {
            runOnUiThread {
                block()
            }
            return
        }

        // Registered before init or resume, so a ready event raised by either is caught.
        privatorSdkClient.addModuleObserver(observer!!)

        // A closed client is initialised with the stored alias and the stored background-listening
        // preference, then started; the block waits for onModuleReady.
        if (privatorSdkClient.state == PrivatorSDKClientState.UNINITIALIZED) {
            // SDK IS CLOSED OPEN SESSION
            val keepAuthenticationWhileKillApp: Boolean = LoggedUserStorage.keepsListeningInBackground(applicationContext)
            privatorSdkClient.init(userLogged, PrivatorSDKClientOptions.Builder().keepListeningForEventsInBackground(keepAuthenticationWhileKillApp).build())
            privatorSdkClient.startListening()
            return
        }

        // A paused client is resumed and the block waits for onModuleReady as well.
        if (privatorSdkClient.state == PrivatorSDKClientState.PAUSED) {
            // SDK IS PAUSED OPEN SESSION
            privatorSdkClient.resume()
            return
        }

        // Otherwise only a paused module of the requested kind is resumed; when nothing matches,
        // the observer stays registered and simply waits for a later event.
        if (privatorModule == ChatModule::class) {
            if (privatorSdkClient.chatModuleImpl?.status == PrivatorModuleStatus.PAUSED) {
                // CHAT MODULE IS PAUSED OPEN SESSION
                privatorSdkClient.chatModuleImpl!!.resume()
                return
            }
        }

        // Same handling as the chat branch, applied to the call module.
        if (privatorModule == CallModule::class) {
            if (privatorSdkClient.callModuleImpl?.status == PrivatorModuleStatus.PAUSED) {
                // CALL MODULE IS PAUSED OPEN SESSION
                privatorSdkClient.callModuleImpl!!.resume()
            }
        }
    }
}
