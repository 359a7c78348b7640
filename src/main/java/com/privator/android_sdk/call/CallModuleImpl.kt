/*
 * Connects the app-facing call module to the CallClient singleton, which it registers with,
 * observes and drives. Outgoing calls (createCall, joinCall) and incoming calls
 * (incomingCallObserver) all go into the single ongoingCall wrapper. callEventObserver is attached
 * to that wrapper's Call and forwards matching events to callObservers. Client lifecycle callbacks
 * become module statuses through statusChanged, moduleReady, paused and failed. Call screen events
 * enter through the notifyCallUI methods and go out to callUIObservers. notifyCallEnded is the
 * single place in this class that clears ongoingCall, detaches the event observer and runs clean.
 */
package com.privator.android_sdk.call

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.observer.BaseObserverCollection
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.ForegroundBackgroundOperationsDispatcher
import com.privator.android_sdk.call.model.CallDirection
import com.privator.android_sdk.call.model.CallInfoImpl
import com.privator.android_sdk.call.model.toSDK
import com.privator.android_sdk.call.networking.model.IdentityVerification
import com.privator.android_sdk.call.notification.CallForegroundService
import com.privator.android_sdk.call.notification.internal.CallNotificationActionsReceiver
import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.android_sdk.exceptions.RecoveryStrategy
import com.privator.android_sdk.intent.call.CallDisplayMode
import com.privator.android_sdk.intent.call.CallImpl
import com.privator.android_sdk.module.AuthenticationException
import com.privator.android_sdk.module.PrivatorModuleObserver
import com.privator.android_sdk.module.PrivatorModuleStatus
import com.privator.android_sdk.module.BasePrivatorModule
import com.privator.android_sdk.module.EndOfSupportException
import com.privator.android_sdk.module.ModuleException
import com.privator.android_sdk.notification.PrivatorNotificator
import com.privator.android_sdk.notification.BroadcastNotifierFactory
import com.privator.android_sdk.screen_sharing.notification.ScreenShareForegroundService
import com.privator.android_sdk.utils.isPrivatorCommunicationCenterSDKException
import com.privator.android_sdk.utils.toJSON
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallCreationException
import com.privator.communication_center.call.CallOptions
import com.privator.communication_center.call.CallType
import com.privator.communication_center.call.CallUpgradeException
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.IncomingCall
import com.privator.communication_center.call.OnCallCreationObserver
import com.privator.communication_center.call.OnCallEventObserver
import com.privator.communication_center.call_client.CallClient
import com.privator.communication_center.call_client.CallClientEndOfSupportException
import com.privator.communication_center.call_client.CallClientException
import com.privator.communication_center.call_client.CallClientStatus
import com.privator.communication_center.call_client.OnCallClientObserver
import com.privator.communication_center.call_client.OnIncomingCallObserver
import com.privator.communication_center.call_client.OnNotificationObserver
import com.privator.communication_center.call_client.User
import com.privator.core_av.room.RoomToken
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy
import java.util.concurrent.Executors

internal class CallModuleImpl(context: Context, userAlias: String, privatorModuleObserver: PrivatorModuleObserver) : BasePrivatorModule(context, userAlias, privatorModuleObserver), CallModule {

    companion object {
        const val TAG = "Call Module"
        const val USER_IDENTITY_VERIFICATION_EVENT = "call:user:verified"
    }

    /**
     * The one wrapper for the current call, or null when no call is tracked (see isInCall).
     * createCall and joinCall can create it with a null Call, and updateCall attaches the real
     * Call later.
     */
    override var ongoingCall: CallImpl? = null

    /**
     * Only reconnect changes this counter in this class.
     */
    override var reconnectionAttempts = 0

    /**
     * class to allow to observe call actions
     */
    private val callObservers: CallObservers = run {
        // Each method called on the proxy goes to a BaseObserverCollection built with a
        // main-looper handler and its own single-thread executor.
        val handler = WeakHandler(Looper.getMainLooper())
        val service = Executors.newSingleThreadExecutor()
        Proxy.newProxyInstance(
            CallObservers::class.java.classLoader,
            arrayOf(CallObservers::class.java),
            if (service != null) BaseObserverCollection<CallObservers>(handler, service)
            else BaseObserverCollection<CallObservers>(handler)
        ) as CallObservers
    }

    /**
     * class to allow to observe call ui actions
     */
    private val callUIObservers: CallUIObservers = run {
        // This has its own handler and executor, separate from callObservers, so call UI observers
        // are dispatched apart from call observers.
        val handler = WeakHandler(Looper.getMainLooper())
        val service = Executors.newSingleThreadExecutor()
        Proxy.newProxyInstance(
            CallUIObservers::class.java.classLoader,
            arrayOf(CallUIObservers::class.java),
            if (service != null) BaseObserverCollection<CallUIObservers>(handler, service)
            else BaseObserverCollection<CallUIObservers>(handler)
        ) as CallUIObservers
    }

    /**
     * object to let the module perform the call
     */
    private var creationObserver: CallModuleCreationObserver? = null

    private var lifecyclePause = false

    /**
     * Broadcast notifier allows other process to send module messages to application process
     */
    private val notifier: CallObserver = Proxy.newProxyInstance(
        CallObserver::class.java.classLoader,
        arrayOf(CallObserver::class.java),
        BroadcastNotifierFactory.AbstractBroadcastNotifier(
            context,
            "com.privator.android_sdk.CALL_EVENT_ACTION"
        )
    ) as CallObserver

    /**
     * Runs after a call ends or its screen goes away. It stops the call foreground service and
     * pauses the SDK client only when the app is in the background. A client in the foreground is
     * left running.
     */
    private fun clean() {
        ScreenShareForegroundService.instance
        CallForegroundService.stop(context)
        (PrivatorSDKClient.getInstance() as PrivatorSDKClient).let {
            if (!ForegroundBackgroundOperationsDispatcher.isForeground)
                it.pause()
        }
    }

    /**
     * Notify to call observer that a call has been created
     */
    private fun notifyCallCreated() {
        callObservers.onCallCreated(ongoingCall!!)
    }

    /**
     * Notify to call observer that a call has been ended
     *
     * @param call call instance
     */
    private fun notifyCallEnded(call: CallImpl, callException: CallException? = null) {

        // Observers are told first, with or without an error. Only after that is the event
        // observer detached and ongoingCall cleared, so during the callback the module still
        // reports isInCall as true.
        when (callException) {
            null -> callObservers.onCallEnded(call)
            else -> callObservers.onCallEndedWithError(call, callException)
        }
        // The wrapper's Call can still be null, for example when creation fails before a success
        // callback. In that case there is nothing to detach.
        call.ongoingCall?.removeEventObserver(callEventObserver)
        ongoingCall = null
        clean()
    }

    /**
     * Notify to call observer that a call has been started
     *
     * @param call call instance
     */
    private fun notifyCallStarted(call: com.privator.android_sdk.intent.call.Call) {
        callObservers.onCallStarted(call)
    }

    /**
     * CallClient lifecycles status observer implementation
     */
    private val callClientObserver: OnCallClientObserver = object : OnCallClientObserver {
        override fun onCallClientDestroyed() {
            statusChanged(PrivatorModuleStatus.DESTROYED)
        }

        override fun onCallClientStopped() {
            paused()
        }

        override fun onCallClientFailed(reason: CallClientException) {
            // End-of-support is checked first. After that, any message containing " Authentication
            // Error" (leading space included) maps to AuthenticationException. For example,
            // "Server: Authentication Error" matches. Everything else becomes a generic
            // ModuleException carrying the localized message.
            if (reason is CallClientEndOfSupportException) {
                failed(EndOfSupportException(reason.message!!))
            } else if (reason.message?.contains(" Authentication Error") == true)
                failed(AuthenticationException("Authentication failed!"))
            else
                failed(ModuleException(reason.localizedMessage))
        }

        // Resuming and the first initialization are handled the same way: the status goes to
        // CONNECTED and then moduleReady is signalled.
        override fun onCallClientResumed() {
            statusChanged(PrivatorModuleStatus.CONNECTED)
            moduleReady()
        }

        override fun onCallClientReconnecting() {
            statusChanged(PrivatorModuleStatus.RECONNECTING)
        }

        override fun onCallClientInitialized(sessionUser: User) {
            statusChanged(PrivatorModuleStatus.CONNECTED)
            moduleReady()
        }
    }

    /**
     * Call event observer
     */
    private val callEventObserver = object : OnCallEventObserver {
        // takeIf drops events from any Call other than the one wrapped in ongoingCall. A stale
        // call ending after a new one started therefore cannot end the new wrapper.
        override fun onCallEnded(call: Call, callEndReason: Call.EndReason) {
            ongoingCall
                ?.takeIf { it.ongoingCall == call }
                ?.let { notifyCallEnded(it) }
        }

        override fun onCallError(call: Call, reason: com.privator.communication_center.call.CallException) {
            // Upgrade failures do not end the call, so the wrapper stays tracked.
            if (reason is CallUpgradeException)
                return

            ongoingCall
                ?.takeIf { it.ongoingCall == call }
                ?.let { notifyCallEnded(it, CallException(reason.message ?: "Call finished with unknown error.")) }
        }

        override fun onCallStatusChanged(
            call: Call,
            status: Call.Status
        ) = Unit

        // Started events are forwarded only for the wrapped Call. They do not change the module
        // state.
        override fun onCallStarted(call: Call, roomToken: RoomToken) {
            ongoingCall
                ?.takeIf { it.ongoingCall == call }
                ?.let { notifyCallStarted(it) }
        }

        override fun onCallUpgraded() = Unit
    }

    /**
     * Incoming call observer
     */
    private val incomingCallObserver = object : OnIncomingCallObserver {
        override fun onIncomingCall(call: IncomingCall) {
            privatorSdk.logger?.info(TAG, "Incoming call...")
            privatorSdk.logger?.debug(TAG, "Incoming call = $call")
            // An existing wrapper is reused rather than replaced. updateCall then overwrites its
            // Call and its info with the incoming call's data.
            ongoingCall = ongoingCall ?: CallImpl(call, CallInfoImpl())
            ongoingCall!!.updateCall(call)
            // Observers are notified only after updateCall, so they see the filled call info. The
            // event observer is attached afterwards.
            notifyCallCreated()
            call.addEventObserver(callEventObserver)
            PrivatorNotificator.notifyCallListeners(context, privatorSdk, userAlias, call)
        }
    }

    private fun CallImpl.updateCall(
        call: Call
    ) {
        // Builds the info from the client Call. When the options or their call type are null, the
        // type defaults to AUDIO_VIDEO. Null callees give a null list. Each callee alias must be
        // non-null because of the non-null assertion.
        updateCallInfo(
            this,
            call.callID,
            call.direction.toSDK(),
            (call.options?.callType ?: CallType.AUDIO_VIDEO).toSDK()!!,
            call.participants.caller.user.userAlias,
            call.participants.callees?.map { it.user.userAlias!! }
        )
        this.ongoingCall = call
    }

    /**
     * Set the call info of the given call
     *
     * @param call   [CallImpl] call instance
     * @param callId String call id
     */
    private fun updateCallInfo(
        call: CallImpl,
        callId: String?,
        direction: CallDirection,
        callType: com.privator.android_sdk.call.model.CallType,
        caller: String?,
        callee: List<String>?
    ) {
        // The whole info object is replaced each time rather than edited field by field.
        call.callInfo = CallInfoImpl(callId, direction, callType, caller, callee)
    }

    override val isReady: Boolean
        get() = status == PrivatorModuleStatus.CONNECTED || status == PrivatorModuleStatus.READY

    /**
     * Initialization is allowed only when the shared client is in the DESTROYED state.
     */
    override val canInit: Boolean
        get() = CallClient.getInstance().status == CallClientStatus.DESTROYED

    /**
     * This checks the client's own current call, not ongoingCall. It is true when there is none,
     * or when that call is ENDED or FAILED.
     */
    val canBePaused: Boolean
        get() = CallClient.getInstance().let {
            it.ongoingCall == null || it.ongoingCall?.status == Call.Status.ENDED || it.ongoingCall?.status == Call.Status.FAILED
        }

    override val isInCall: Boolean
        get() = ongoingCall != null

    override fun addCallObserver(observer: CallObserver) {
        // contains reports its answer through a callback. The observer is added only when the
        // callback gets false, which keeps duplicate registrations out.
        callObservers.contains(observer) { if (!it) callObservers.add(observer) }
    }

    override fun addCallUIObserver(observer: CallUIObserver) {
        callUIObservers.contains(observer) { if (!it) callUIObservers.add(observer) }
    }

    fun createCall(
        users: List<String>,
        options: CallOptions,
        onCallCreationObserver: OnCallCreationObserver
    ) {
        // Holding the caller's observer weakly means the module does not keep it alive. If it has
        // been collected, its callbacks are skipped through get().
        creationObserver = CallModuleCreationObserver(WeakReference(onCallCreationObserver))
        CallClient.getInstance().call(users, options, creationObserver!!)
        // The wrapper is created after the request is sent. Its info gets a null callId, OUTGOING,
        // this user as caller and the requested users as callees. The callId is filled in only
        // when creation succeeds. Until then, setDisplayMode and setVerified ignore every id.
        ongoingCall = ongoingCall ?: CallImpl(null, CallInfoImpl())
        updateCallInfo(
            ongoingCall!!,
            null,
            CallDirection.OUTGOING,
            options.callType!!.toSDK()!!,
            userAlias,
            users
        )
    }

    /**
     * Steps run in this order: hang up the client's current call, close the call screen if one
     * exists, destroy the client, then drop this module's observers.
     */
    override fun destroy() {
        CallClient.getInstance().ongoingCall?.hangUp(Call.EndReason.HANGUP)
        PrivatorCallActivity.getInstance()?.finish()
        CallClient.getInstance().destroy()
        removeAllObservers()
    }

    /**
     * The call screen is closed with the error message (empty when there is none) before the
     * client is destroyed and the module is marked failed.
     */
    override fun fail(error: Throwable) {
        PrivatorCallActivity.getInstance()?.finishWithError(error.message ?: "")
        CallClient.getInstance().destroy()
        failed(error)
    }

    override val name: String
        get() = super<CallModule>.name

    /**
     * Handle a call notification payload
     *
     * @param payload         String notification payload
     * @param successCallback invoked when the payload has been handled
     * @param errorCallback   invoked when the payload could not be handled
     */
    fun handleNotification(
        context: Context,
        payload: String,
        successCallback: () -> Unit,
        errorCallback: () -> Unit
    ) {
        // Payloads are handled only while the client is RUNNING. Otherwise errorCallback runs and
        // the client is left untouched.
        if (CallClient.getInstance().status != CallClientStatus.RUNNING) {
            privatorSdk.logger?.error(TAG, "handleNotification error: You must have the PrivatorSDKClient running!")
            errorCallback()
            return
        }
        // A notification is also refused when the app is in the foreground and the client already
        // has a call.
        if (ForegroundBackgroundOperationsDispatcher.isForeground && CallClient.getInstance().ongoingCall != null) {
            privatorSdk.logger?.warn(
                TAG,
                "handleNotification error: You should not handle a notification while in foreground and running!"
            )
            errorCallback()
            return
        }
        // The client reports the outcome asynchronously. Exactly one of the two callbacks below is
        // relayed to the caller.
        CallClient.getInstance().handleNotification(payload, object : OnNotificationObserver {
            override fun onSuccess(call: IncomingCall?) {
                privatorSdk.logger?.info(TAG, "Handling notification payload...")
                privatorSdk.logger?.debug(TAG, "Notification handle payload success: $call")
                successCallback()
            }

            override fun onError(error: String?) {
                privatorSdk.logger?.error(TAG, "Notification handle payload error: $error")
                errorCallback()
            }
        })
    }

    /**
     * Only communication-center SDK exceptions count as failures of this module.
     */
    override fun hasFailedWithThrowable(throwable: Throwable): Boolean =
        throwable.isPrivatorCommunicationCenterSDKException()

    override fun getFailureRecoveryStrategy(throwable: Throwable): RecoveryStrategy {
        return RecoveryStrategy.NO_OPERATION
    }

    /**
     * The module observer hears of the failure before destroy tears down the client and the
     * observers.
     */
    override fun onPreRecovery(recoverStrategy: RecoveryStrategy, throwable: Throwable) {
        privatorModuleObserver.onModuleFailed(this, throwable)
        destroy()
    }

    /**
     * Try to reconnect with the signaling server
     */
    override fun reconnect() {
        // Nothing happens once the module has FAILED. Unlike resume, this does not set CONNECTING
        // first; the status changes only through callClientObserver.
        if (status == PrivatorModuleStatus.FAILED) return
        reconnectionAttempts++
        CallClient.getInstance().resume()
    }

    /**
     * Remove all call observers
     */
    override fun removeAllCallObservers() {
        callObservers.clear()
    }

    /**
     * Remove all call ui observers
     */
    override fun removeAllCallUIObservers() {
        callUIObservers.clear()
    }

    /**
     * Delegates to the CallModule interface default rather than the base class.
     */
    override fun removeAllObservers() {
        super<CallModule>.removeAllObservers()
    }

    override fun removeCallObserver(observer: CallObserver) {
        callObservers.remove(observer)
    }

    override fun removeCallUIObserver(observer: CallUIObserver) {
        callUIObservers.remove(observer)
    }

    override fun resume() {
        // CONNECTING is set before the client resumes. onCallClientResumed later moves the status
        // to CONNECTED.
        if (status == PrivatorModuleStatus.FAILED) return
        statusChanged(PrivatorModuleStatus.CONNECTING)
        CallClient.getInstance().resume()
    }

    override fun setDisplayMode(
        call: com.privator.android_sdk.intent.call.Call,
        callDisplayMode: CallDisplayMode
    ) {
        super<CallModule>.setDisplayMode(call, callDisplayMode)
    }

    override fun setVerified(
        call: com.privator.android_sdk.intent.call.Call,
        verified: Boolean
    ) {
        super<CallModule>.setVerified(call, verified)
    }

    /**
     * @see CallModule.startListening
     */
    override fun startListening() {
        // startListening and stopListening pair up: incoming calls reach incomingCallObserver only
        // between these two calls.
        CallClient.getInstance().addIncomingCallObserver(incomingCallObserver)
    }

    /**
     * Observers are always removed here, but the client is stopped only when canBePaused holds.
     * This keeps an active call alive through the stop.
     */
    override fun stop() {
        lifecyclePause = true
        if (canBePaused)
            CallClient.getInstance().stop()
        removeAllObservers()
    }

    override fun stopListening() {
        CallClient.getInstance().removeIncomingCallObserver(incomingCallObserver)
        removeAllObservers()
    }

    /**
     * Join to a call
     *
     * @param joinUrl String call join url
     */
    fun joinCall(joinUrl: String, onCallCreationObserver: OnCallCreationObserver) {
        // Unlike createCall, this notifies observers right away, with a wrapper whose Call may be
        // null and whose info may be empty. On success, notifyCallCreated fires a second time,
        // from the creation observer.
        creationObserver = CallModuleCreationObserver(WeakReference(onCallCreationObserver))
        CallClient.getInstance().join(joinUrl, creationObserver!!)
        ongoingCall = ongoingCall ?: CallImpl(null, CallInfoImpl())
        notifyCallCreated()
    }

    /**
     * CallUI has been destroyed
     *
     * @param call     called call instance
     * @param activity activity that has been destroyed
     */
    fun notifyCallUIDestroyed(call: com.privator.android_sdk.intent.call.Call, activity: AppCompatActivity) {
        // Activities are passed to UI observers weakly. clean runs only while a call is tracked.
        callUIObservers.onActivityDestroyed(call, WeakReference(activity))
        if (ongoingCall != null) clean()
    }

    /**
     * CallUI error occurred
     *
     * @param call     called call instance
     * @param activity activity in error state
     * @param error    CallException
     */
    fun notifyCallUIError(
        call: com.privator.android_sdk.intent.call.Call,
        activity: AppCompatActivity,
        error: CallException
    ) {
        callUIObservers.onActivityError(call, WeakReference(activity), error)
        if (ongoingCall != null) clean()
    }

    /**
     * Notify to call observer that a call UI has been started
     *
     * @param call     called call instance
     * @param activity started activity
     */
    fun notifyCallUIStarted(
        call: com.privator.android_sdk.intent.call.Call,
        activity: AppCompatActivity
    ) {
        // A started screen is only reported; no cleanup or state change follows.
        callUIObservers.onActivityStarted(call, WeakReference(activity))
    }

    override fun addCallObserver(activity: FragmentActivity, observer: CallObserver) {
        super<CallModule>.addCallObserver(activity, observer)
    }

    override fun addCallUIObserver(activity: FragmentActivity, observer: CallUIObserver) {
        super<CallModule>.addCallUIObserver(activity, observer)
    }

    override fun setDisplayMode(
        callId: String,
        callDisplayMode: CallDisplayMode
    ) {
        // The id must match the tracked call. Before creation succeeds the callId is null, so any
        // non-null id is ignored.
        if (ongoingCall?.callInfo?.callId != callId) return

        // Open intent
        (PrivatorCallActivity.getInstance() ?: run {
            Intent(
                context,
                CallNotificationActionsReceiver::class.java
            ).apply {
                action = "com.privator.android_sdk.call.notification.ACTION_OPEN"
                setPackage(context.packageName)
                ongoingCall?.callCapabilities?._bundle?.let { putExtras(it) }
                ongoingCall?.callOptions?._bundle?.let { putExtras(it) }
            }.let { context.sendBroadcast(it, null) }
            return
        }).onDisplayModeChanged(callDisplayMode)
    }

    override fun setVerified(callId: String, verified: Boolean) {
        if (ongoingCall?.callInfo?.callId != callId) return

        // The verification event is sent only when this user's alias is known and the wrapper has
        // a Call. Its payload is the JSON form of IdentityVerification, under
        // USER_IDENTITY_VERIFICATION_EVENT.
        val myAlias = PrivatorSDKClient.getInstance().myAlias
        if (myAlias != null) {
            (PrivatorSDK.getInstance() as PrivatorSDK).gson.let { gson ->
                ongoingCall?.ongoingCall?.sendCustomEvent(
                    CustomEvent(
                        USER_IDENTITY_VERIFICATION_EVENT,
                        gson.toJSON(
                            IdentityVerification(
                                myAlias,
                                verified
                            )
                        )
                    )
                )
            }
        }
    }

    /**
     * The class is inner so that creation results can update ongoingCall and use the module's
     * observers directly.
     */
    inner class CallModuleCreationObserver(private val onCallCreationObserver: WeakReference<OnCallCreationObserver>) :
        OnCallCreationObserver {
        /**
         * Called when the creation of the call has been successful
         *
         * @param call call instance
         */
        override fun onCallCreationSuccess(call: Call) {
            // Steps run in this order: fill the wrapper, inform the caller, attach the event
            // observer, notify call observers. If no call activity exists at this point, the new
            // call is hung up at once. Because callEventObserver is already attached, an end event
            // for it can reach notifyCallEnded.
            ongoingCall = ongoingCall ?: CallImpl(call, CallInfoImpl())
            ongoingCall!!.updateCall(call)
            onCallCreationObserver.get()?.onCallCreationSuccess(call)
            call.addEventObserver(callEventObserver)
            notifyCallCreated()
            if (PrivatorCallActivity.getInstance() == null) call.hangUp(Call.EndReason.HANGUP)
        }

        /**
         * Called when the creation of the call has failed
         *
         * @param reason [CallCreationException]
         */
        override fun onCallCreationError(reason: CallCreationException) {
            // The caller hears first. Then a tracked wrapper is ended with the creation error's
            // message, which must be non-null.
            onCallCreationObserver.get()?.onCallCreationError(reason)
            ongoingCall?.let { notifyCallEnded(it, CallException(reason.message!!)) }
        }
    }

    /**
     * Registers the module on the call client and starts connecting
     */
    init {

        // This init block comes last in the class body, so every property above, including
        // callClientObserver and notifier, is already initialized. The status observer is
        // registered before the client starts, so the client's status callbacks reach the module.
        CallClient.getInstance().addStatusObserver(callClientObserver)

        addCallObserver(notifier)

        // The client starts with this module's user alias, and the module reports CONNECTING until
        // callClientObserver changes it.
        CallClient.getInstance().init(userAlias)
        statusChanged(PrivatorModuleStatus.CONNECTING)
    }
}
