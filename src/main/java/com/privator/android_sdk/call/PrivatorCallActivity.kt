/*
 * Drives the call screen from its intent to teardown. onCreate checks the call module, replaces
 * any other call screen as the companion's instance, builds the action sheet and places, joins or
 * answers the call. Call events lead to joinRoom, room entry leads to publish, and the call's end
 * or error leads to finish. For a video call, publishing waits for both room entry and the user's
 * permission, and whichever comes last calls publish. The instance field decides which screen
 * stops the shared audio session and hangs the call up on destroy, so a replaced screen leaves
 * both to its successor.
 */
package com.privator.android_sdk.call

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Space
import androidx.lifecycle.ViewModelProvider
import com.privator.android_common.proximity_listener.ProximitySensor
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.router.OnRouterItemChangedObserver
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_sdk.R
import com.privator.android_sdk.activities.BaseActivity
import com.privator.android_sdk.call.notification.CallForegroundService
import com.privator.android_sdk.call.notification.internal.IncomingCallNotification
import com.privator.android_sdk.call.streams.PreviewEventListener
import com.privator.android_sdk.call.streams.StreamsViewController
import com.privator.android_sdk.call.streams2.RoomViewModelFactory
import com.privator.android_sdk.call.streams2.StreamsViewModel
import com.privator.android_sdk.call.ui.FadableRelativeLayout
import com.privator.android_sdk.call.ui.FeaturedStreamsController
import com.privator.android_sdk.call.ui.HideableTopAnchor
import com.privator.android_sdk.call.ui.SmallLocalPreview
import com.privator.android_sdk.call.ui.show
import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.android_sdk.exceptions.RecoverableComponent
import com.privator.android_sdk.exceptions.RecoveryStrategy
import com.privator.android_sdk.intent.CALL_DIRECTION_KEY
import com.privator.android_sdk.intent.CALL_INCOMING_AUTOANSWER_KEY
import com.privator.android_sdk.intent.CALL_JOIN_URL_KEY
import com.privator.android_sdk.intent.CALL_RECORDING_CAPABILITY_KEY
import com.privator.android_sdk.intent.CALL_TYPE_KEY
import com.privator.android_sdk.intent.CALL_WITH_BACK_CAMERA_AS_DEFAULT
import com.privator.android_sdk.intent.CALL_WITH_CHAT_CAPABILITY_KEY
import com.privator.android_sdk.intent.CALL_WITH_PROXIMITY_SENSOR_DISABLED
import com.privator.android_sdk.intent.TARGET_USER_ALIASES_KEY
import com.privator.android_sdk.intent.PrivatorIntent
import com.privator.android_sdk.intent.USERS_DETAILS
import com.privator.android_sdk.intent.call.CallDisplayMode
import com.privator.android_sdk.notification.PrivatorNotificator
import com.privator.android_sdk.sound.playCallEndedSound
import com.privator.android_sdk.sound.playDialSound
import com.privator.android_sdk.sound.playErrorSound
import com.privator.android_sdk.sound.setAudioManagerModeInCommunication
import com.privator.android_sdk.sound.stopDialSound
import com.privator.android_sdk.utils.KeyEventListener
import com.privator.android_sdk.utils.KeyTapDetector
import com.privator.android_sdk.utils.isPrivatorCallUIException
import com.privator.android_sdk.utils.provider.UserDetails
import com.privator.android_sdk.utils.toAudioOutputDevice
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallCreationException
import com.privator.communication_center.call.CallException as CommunicationCallException
import com.privator.communication_center.call.CallOptions
import com.privator.communication_center.call.CallType
import com.privator.communication_center.call.IncomingCall
import com.privator.communication_center.call.OnCallCreationObserver
import com.privator.communication_center.call.OnCallEventObserver
import com.privator.communication_center.call_client.CallClient
import com.privator.core_av.Stream
import com.privator.core_av.capturer.CameraCapturer
import com.privator.core_av.capturer.capturer
import com.privator.core_av.capturer.video.provider.camera.CameraFrameProvider
import com.privator.core_av.capturer.video.provider.camera.CameraVideoFeeder
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomActor
import com.privator.core_av.room.RoomObserver
import com.privator.core_av.room.RoomState
import com.privator.core_av.room.RoomToken
import com.privator.core_av.room.RoomUser
import com.privator.core_av.subscriber.Subscriber
import com.privator.sdk_design.call.bottom_sheet.items.AudioRoute
import com.privator.sdk_design.call.buttons.PrivatorAudioRouteActionButton
import com.privator.sdk_design.call.widgets.PrivatorCallActionWidget
import com.privator.sdk_design.call.widgets.PrivatorCallInfoWidget
import com.privator.sdk_design.buttons.PrivatorActionButton

/**
 * The call screen: it places or answers the call its intent describes, joins the call's media room, publishes
 * the camera and the microphone, shows the streams (StreamsViewController) and the call's actions, routes the
 * call's audio, and finishes when the call ends.
 */
open class PrivatorCallActivity : BaseActivity(), RecoverableComponent, PreviewEventListener, KeyEventListener {

    /** The actions of the call's action sheet. */
    enum class CallAction { ANSWER, MICROPHONE, CAMERA, SWITCH_CAMERA, AUDIO_ROUTE, HANGUP, FILE_SHARING, WHITEBOARD, SCREEN_SHARING, CHAT }

    /** Whether the call is shown in picture in picture. */
    @get:JvmName("getPipActive")
    var isPipActive = false

    fun isPipActive() = isPipActive

    /** Set while the D-pad focus is on the action sheet's last row. */
    var isFinishing2 = false

    /**
     * Follows onStart and onStop, for isStarted.
     */
    private var started = false
    private var isVideoCall = true
    /**
     * Set by startVideoCall; until then a video call publishes nothing.
     */
    private var videoAllowed = false
    /**
     * Given to the streams view model when publishing, and replaced by onUsersChanged.
     */
    private var users: List<UserDetails> = emptyList()
    private var ongoingCall: Call? = null
    private var room: Room? = null
    /**
     * The camera and microphone publisher, which is also the one handed to the streams view
     * controller.
     */
    private var publisher: Publisher? = null
    private var viewModel: StreamsViewModel? = null
    private var streamsViewController: StreamsViewController? = null
    private val featuredStreamsController = FeaturedStreamsController()
    private val keyTapDetector = KeyTapDetector(this)
    private lateinit var actionWidget: PrivatorCallActionWidget<CallAction, AudioRoute>
    private val actionButtons = HashMap<CallAction, View>()
    /**
     * The route shown on the audio button; it starts at earpiece even for a video call, whose
     * session starts on the loudspeaker, until the session reports a connected output.
     */
    private var audioRoute: AudioRoute = AudioRoute.EARPIECE
    private var sharing: CallSharing? = null

    /**
     * Null when the SDK was set up without the call module.
     */
    private val callModule get() = (PrivatorSDKClient.getInstance() as PrivatorSDKClient).callModuleImpl

    private val root get() = findViewById<FadableRelativeLayout>(R.id.root)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        // With no extras or no call module nothing else runs; onDestroy then skips the hang up and
        // the audio stop, since instance was never set to this screen.
        if (extras == null || callModule == null) {
            finishWithError("The call module has not been initialized in the PrivatorSDK options.")
            return
        }
        // One call screen at a time.
        instance?.takeIf { it !== this }?.finish()
        // From here this screen stops the audio session and hangs the call up on destroy; the
        // replaced screen's onDestroy finds instance no longer itself and leaves both alone.
        instance = this
        sharing = CallSharing(this)
        setContentView(R.layout.privator_activity_call_layout)
        // From Android 8.1 the activity attributes replace the deprecated window flags for showing
        // over the lock screen and turning the screen on, so the call can appear while the device
        // is locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else @Suppress("DEPRECATION") window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        // The screen stays on for as long as the call screen is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Any type but audio only, including a missing one, counts as video.
        isVideoCall = extras.getString(CALL_TYPE_KEY) != CallType.AUDIO_ONLY.toString()
        @Suppress("DEPRECATION")
        users = extras.getParcelableArray(USERS_DETAILS)?.filterIsInstance<UserDetails>().orEmpty()
        findViewById<SmallLocalPreview>(R.id.small_local_preview).streamView.tag =
            Pair<View, View>(findViewById<HideableTopAnchor>(R.id.top_anchor), findViewById<Space>(R.id.bottom_anchor))
        // The action widget must exist before featuredStreamsController is given it, so
        // setupActions runs first.
        setupActions(extras)
        featuredStreamsController.setActionWidget(actionWidget)
        startCall(extras)
        // Tells the call module that a screen now shows its ongoing call; onDestroy sends the
        // matching destroyed notice.
        callModule?.ongoingCall?.let { callModule?.notifyCallUIStarted(it, this) }
        // An audio call asks for the microphone only; videoAllowed matters only for video calls,
        // so publish does not wait on it.
        if (isVideoCall) requestAudioVideoPermission(this) else requestAudioPermission(this)
    }

    /** The first row holds what a call needs most; a call that rings here and isn't answered yet gets the answer first. */
    private fun setupActions(extras: Bundle) {
        actionWidget = PrivatorCallActionWidget(findViewById<LinearLayout>(R.id.call_actions_sheet), object : PrivatorCallActionWidget.Listener<CallAction, AudioRoute> {
            override fun onCallActionClicked(action: CallAction) = onCallAction(action)

            override fun onBottomSheetItemClicked(item: AudioRoute) = selectAudioRoute(item)
        })
        // The answer button appears only for an incoming call that is not set to auto answer and
        // still rings, and it comes first in the sheet.
        if (extras.getString(CALL_DIRECTION_KEY) == Call.Direction.INCOMING.name && !extras.getBoolean(CALL_INCOMING_AUTOANSWER_KEY)
                && CallClient.getInstance().ongoingCall?.status == Call.Status.RINGING)
            actionButtons[CallAction.ANSWER] = actionWidget.addCallAction(CallAction.ANSWER, getString(R.string.privator_call_answer))
        actionButtons[CallAction.MICROPHONE] = actionWidget.addCallAction(CallAction.MICROPHONE, getString(R.string.privator_call_action_microphone))
        if (isVideoCall) actionButtons[CallAction.CAMERA] = actionWidget.addCallAction(CallAction.CAMERA, getString(R.string.privator_call_action_camera))
        // Shows the route held in audioRoute; showAudioRoute keeps the button and the field in
        // step later.
        actionButtons[CallAction.AUDIO_ROUTE] = actionWidget.addAudioRouteAction(CallAction.AUDIO_ROUTE, audioRoute)
        actionButtons[CallAction.HANGUP] = actionWidget.addCallAction(CallAction.HANGUP, getString(R.string.privator_call_action_hangup))
        if (isVideoCall) actionButtons[CallAction.SWITCH_CAMERA] = actionWidget.addCallAction(CallAction.SWITCH_CAMERA, getString(R.string.privator_call_action_switch_camera))
        // Sharing actions come in the order file sharing, whiteboard, screen sharing, each only if
        // both the intent and the SDK enable it.
        sharing?.actions(extras)?.forEach { (action, label) -> actionButtons[action] = actionWidget.addCallAction(action, getString(label)) }
        // Chat depends on the intent alone.
        if (extras.getBoolean(CALL_WITH_CHAT_CAPABILITY_KEY)) actionButtons[CallAction.CHAT] = actionWidget.addCallAction(CallAction.CHAT, getString(R.string.privator_call_action_chat))
    }

    /** Places the call of the intent, joins it by its URL, or answers the call ringing. */
    private fun startCall(extras: Bundle) {
        val module = callModule ?: return
        val joinUrl = extras.getString(CALL_JOIN_URL_KEY)
        val ringing = CallClient.getInstance().ongoingCall
        when {
            // A join URL wins over the direction and target fields; the creation observer then
            // receives the joined call.
            !joinUrl.isNullOrEmpty() -> module.joinCall(joinUrl, creationObserver)
            // An incoming call is taken from the call client rather than created; with no ongoing
            // call there, control falls through to placing a new call.
            extras.getString(CALL_DIRECTION_KEY) == Call.Direction.INCOMING.name && ringing != null -> {
                observeCall(ringing)
                // Auto answer applies only while the call still rings; a call past ringing is only
                // observed.
                if (extras.getBoolean(CALL_INCOMING_AUTOANSWER_KEY) && ringing.status == Call.Status.RINGING) (ringing as? IncomingCall)?.answer()
            }
            else -> {
                // An unknown or missing type falls back to audio and video.
                val options = CallOptions(record = extras.getBoolean(CALL_RECORDING_CAPABILITY_KEY),
                        callType = CallType.values().firstOrNull { it.toString() == extras.getString(CALL_TYPE_KEY) } ?: CallType.AUDIO_VIDEO)
                module.createCall(extras.getStringArrayList(TARGET_USER_ALIASES_KEY).orEmpty(), options, creationObserver)
                // The dial sound stops in onCallStarted once the call connects.
                playDialSound()
            }
        }
    }

    /** Held here: the call module keeps only a weak reference to it. */
    private val creationObserver = object : OnCallCreationObserver {
        override fun onCallCreationSuccess(call: Call) = observeCall(call)

        // A null message becomes an empty error text.
        override fun onCallCreationError(reason: CallCreationException) = finishWithError(reason.message ?: "")
    }

    private fun observeCall(call: Call) {
        // Stored before the observer is added, so the callbacks and onDestroy find the call.
        ongoingCall = call
        call.addEventObserver(callEventObserver)
        showCallInfo()
        // A call that started before the screen heard of it: its host token is the media room's.
        if (call.status == Call.Status.CONNECTED) call.hostToken?.let { joinRoom(RoomToken(it)) }
    }

    private val callEventObserver = object : OnCallEventObserver {
        // Each status change redraws the call info widget with the room, which stays null until
        // the room is joined.
        override fun onCallStatusChanged(call: Call, status: Call.Status) = showCallInfo()

        override fun onCallStarted(call: Call, roomToken: RoomToken) {
            stopDialSound()
            // joinRoom ignores a second start, so a call already connected in observeCall is not
            // joined twice.
            joinRoom(roomToken)
        }

        override fun onCallUpgraded() = Unit

        override fun onCallEnded(call: Call, callEndReason: Call.EndReason) {
            playCallEndedSound()
            // finish leads to onDestroy, which releases the room, the publisher and the audio
            // session.
            finish()
        }

        override fun onCallError(call: Call, reason: CommunicationCallException) {
            playErrorSound()
            finishWithError(reason.message ?: "")
        }
    }

    private fun showCallInfo() {
        // Skipped once the screen is finishing, so late status changes don't redraw a closing
        // screen.
        if (!isFinishing) findViewById<PrivatorCallInfoWidget>(R.id.call_info_widget).show(this, room)
    }

    /** Enters the call's media room and starts the call's audio session. */
    private fun joinRoom(roomToken: RoomToken) {
        // A second token, such as one from onCallStarted after observeCall already joined, is
        // ignored.
        if (room != null) return
        setAudioManagerModeInCommunication()
        // The route observer is added before the session starts, so the first connected output
        // updates the audio button.
        AudioCallSession.instance.addObserver(audioRouteObserver)
        // Video calls start on the loudspeaker, audio calls on the earpiece.
        AudioCallSession.instance.start(this, if (isVideoCall) AudioOutputDevice.LOUDSPEAKER() else AudioOutputDevice.EARPIECE())
        // The observer is added before join, so onRoomEnter, which starts publish, cannot be
        // missed.
        room = Room.get(roomToken).addRoomObserver(roomObserver).also { it.join() }
        // Sharing binds to the call only now that it runs; CallSharing ignores any later call.
        ongoingCall?.let { sharing?.onCallStarted(it) }
        // The call rings no more: its notification gives way to the ongoing call's.
        CallForegroundService.stop(applicationContext, IncomingCallNotification.NOTIFICATION_ID)
        // The ongoing call notification takes the screen's title as its title.
        callModule?.ongoingCall?.let { PrivatorNotificator.showOngoingCallNotification(applicationContext, it.callInfo, title.toString(), "", true) }
    }

    private val roomObserver = object : RoomObserver {
        // One of publish's two triggers; the other is startVideoCall after the permission is
        // granted.
        override fun onRoomEnter() = publish()

        override fun onRemotePublisherJoined(stream: Stream) {
            // A stream is subscribed only once, whether it arrives here or from publish's replay
            // of the streams present at entry.
            room?.let { room -> if (room.getSubscriber(stream) == null) room.subscribe(room.create(stream)) }
        }

        override fun onRoomStateChanged(roomState: RoomState) = showCallInfo()
        override fun onRoomExit() = Unit
        override fun onRoomError(reason: String) = Unit
        override fun onRemotePublisherUpdateStream(stream: Stream) = Unit
        override fun onRemotePublisherLeft(stream: Stream) = Unit
        override fun onLocalPublisherJoined(publisher: Publisher) = showCallInfo()
        override fun onLocalPublisherUpdateStream(publisher: Publisher) = Unit
        override fun onLocalPublisherRemoved(publisher: Publisher) = Unit
        override fun onLocalSubscriberJoined(subscriber: Subscriber) = Unit
        override fun onLocalSubscriberUpdateStream(subscriber: Subscriber) = Unit
        override fun onLocalSubscriberRemoved(subscriber: Subscriber) = Unit
        override fun onRoomActorUpdateStream(roomActor: RoomActor) = Unit
        override fun onRoomReconnecting() = Unit
    }

    /** Publishes the microphone, and the camera when the call has video and the user allowed it. */
    private fun publish() {
        // Room entry is required; a call that comes before it, as startVideoCall may, returns here
        // and waits for onRoomEnter.
        val room = room ?: return
        // Whichever of room entry and the video permission comes second gets past this check; once
        // a publisher exists, every later call stops here.
        if (publisher != null || isFinishing || (isVideoCall && !videoAllowed)) return
        // Always true past the check for a video call, and false for an audio call.
        val withVideo = isVideoCall && videoAllowed
        val camera = capturer<CameraCapturer>(this) {
            if (withVideo) video = camera()
            // Audio is captured in every call; video only when the call allows it.
            audio = default()
        }
        if (withVideo && intent.getBooleanExtra(CALL_WITH_BACK_CAMERA_AS_DEFAULT, false))
            // The camera is switched only when the capturer started on the front feeder, so a
            // capturer that already starts on the back camera is left alone.
            camera.video?.frameProvider?.takeIf { it.currentCameraFeeder is CameraVideoFeeder.FRONT_CAMERA }?.switchVideoFeeder()
        camera.start()
        val publisher = room.create(RoomUser(userAlias = PrivatorSDKClient.getInstance().myAlias)).setCapturer(camera)
        this.publisher = publisher
        // Scoped to this activity through the provider, with the room passed in by the factory.
        val viewModel = ViewModelProvider(this, RoomViewModelFactory(application, room))[StreamsViewModel::class.java]
        viewModel.setUserDetails(users)
        this.viewModel = viewModel
        streamsViewController = StreamsViewController(root, room, publisher, viewModel, this)
        featuredStreamsController.setCallController(streamsViewController)
        featuredStreamsController.setParticipantsHolder(viewModel)
        // The streams controller gets the proximity reports unless the intent turns the sensor
        // off.
        if (!intent.getBooleanExtra(CALL_WITH_PROXIMITY_SENSOR_DISABLED, false)) ProximitySensor.bind(this, streamsViewController!!)
        room.publish(publisher)
        // Streams already in the room when it was entered are subscribed as the later ones are.
        room.streams.filter { it != publisher.stream }.forEach { roomObserver.onRemotePublisherJoined(it) }
    }

    private fun onCallAction(action: CallAction) {
        // Read once into a local; it stays null until publish has run, so microphone and camera
        // clicks before then do nothing.
        val publisher = publisher
        when (action) {
            CallAction.ANSWER -> {
                (ongoingCall as? IncomingCall)?.takeIf { it.status == Call.Status.RINGING }?.answer()
                // After the first click the answer button is hidden and removed from the map,
                // whether or not the call still rang.
                actionButtons.remove(action)?.visibility = View.GONE
            }
            CallAction.MICROPHONE -> publisher?.let {
                // Toggles: a muted stream is unmuted and the reverse, and the button is activated
                // while the stream is muted.
                it.disableAudio(!it.stream.isAudioMuted)
                actionButtons[action]?.isActivated = it.stream.isAudioMuted
            }
            CallAction.CAMERA -> publisher?.let {
                it.disableVideo(!it.stream.isVideoMuted)
                actionButtons[action]?.isActivated = it.stream.isVideoMuted
            }
            // Only a camera frame provider can switch, so an audio call, which has no video, does
            // nothing.
            CallAction.SWITCH_CAMERA -> (publisher?.capturer?.video?.frameProvider as? CameraFrameProvider)?.switchVideoFeeder()
            CallAction.AUDIO_ROUTE -> actionWidget.showBottomSheetItems(getString(R.string.privator_call_audio_routes_title), audioRoutes(), audioRoute)
            CallAction.HANGUP -> finishCall()
            CallAction.FILE_SHARING -> sharing?.shareFile()
            CallAction.WHITEBOARD -> sharing?.openWhiteboard()
            // Toggles: stopping goes through stopScreenSharing, which also resets the button;
            // without a room nothing starts.
            CallAction.SCREEN_SHARING -> if (sharing?.isScreenShared == true) stopScreenSharing() else room?.let {
                sharing?.startScreenSharing(it)
                // A capture that is refused or fails deactivates the button again, through
                // CallSharing's capturer observer.
                actionButtons[action]?.isActivated = true
            }
            CallAction.CHAT -> openChat()
        }
    }

    /** Opens the chat with the other user of the call; the chat screen's ongoing call label brings the call back. */
    private fun openChat() {
        // The first participant other than the user; with no call or no other participant nothing
        // opens.
        val other = ongoingCall?.participants?.getParticipantsByExclusion(PrivatorSDKClient.getInstance().myAlias ?: "")?.firstOrNull() ?: return
        startActivity(PrivatorIntent.Builder().startWithChat(this).with(other.user.userAlias).build())
    }

    /** The outputs the audio session found, and muting the others' audio. */
    private fun audioRoutes(): List<AudioRoute> =
            AudioCallSession.instance.registry?.items.orEmpty().mapNotNull { it.toAudioRoute() } + AudioRoute.MUTED

    private fun selectAudioRoute(route: AudioRoute) {
        // MUTED silences every subscriber, and any other route unmutes them.
        room?.muteAllSubscribersAudio(route == AudioRoute.MUTED)
        // MUTED leaves the output device as it was.
        route.toOutputDevice()?.let { AudioCallSession.instance.route(it) }
        showAudioRoute(route)
    }

    private fun showAudioRoute(route: AudioRoute) {
        // Kept so audioRouteObserver knows whether the user muted, and so the sheet marks the
        // current route.
        audioRoute = route
        (actionButtons[CallAction.AUDIO_ROUTE] as? PrivatorAudioRouteActionButton)?.audioRoute = route
    }

    private val audioRouteObserver = object : OnRouterItemChangedObserver<AudioOutputDevice> {
        override fun onItemConnected(item: AudioOutputDevice) {
            // While the user has muted, a newly connected output doesn't replace MUTED on the
            // button; runOnUiThread updates the view on the main thread, whatever thread reports
            // the device.
            if (audioRoute != AudioRoute.MUTED) runOnUiThread { item.toAudioRoute()?.let { showAudioRoute(it) } }
        }

        override fun onItemConnecting(item: AudioOutputDevice) = Unit
        override fun onItemUpdated(item: AudioOutputDevice) = Unit
        override fun onItemConnectionFailed(item: AudioOutputDevice, error: Throwable) = Unit
    }

    /** Hangs the call up, or declines it while it rings, and closes the screen. */
    fun finishCall() {
        // Falls back to the call client's call, so a call this screen hasn't observed yet is still
        // ended.
        val call = ongoingCall ?: CallClient.getInstance().ongoingCall
        // A ringing incoming call is declined, and any other call not yet ended is hung up; finish
        // runs in every case.
        if (call?.status == Call.Status.RINGING && call is IncomingCall) call.decline(Call.DeclineReason.NONE)
        else if (call != null && call.status != Call.Status.ENDED) call.hangUp(Call.EndReason.HANGUP)
        finish()
    }

    /** The user allowed the camera and the microphone. */
    fun startVideoCall() {
        videoAllowed = true
        publish()
        hideControls()
    }

    fun onAudioVideoPermissionDenied() = finishWithError(getString(R.string.privator_call_permissions_denied))

    fun hideControls() = actionWidget.anchor()

    fun toggleControls() = if (actionWidget.isCollapsed) actionWidget.anchor() else actionWidget.collapse()

    fun collapseActionWidget() = actionWidget.collapse()

    /** Gives the D-pad focus back to the call's actions. */
    fun restoreFocusState() {
        // Keeps the old focus when the widget gives back no view to focus.
        lastFocusedView = actionWidget.requestFocus() ?: lastFocusedView
        highlightFocusedView()
    }

    fun isStarted() = started

    fun isInForeground() = resumed

    fun isTelevision() = (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

    /**
     * Picture in picture needs Android 8.0 and the device feature.
     */
    fun isPictureInPictureSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /** Shows the call as [callDisplayMode] asks. */
    open fun onDisplayModeChanged(callDisplayMode: CallDisplayMode) {
        // Only FOREGROUND acts: the intent is reused with reorder to front, which brings this
        // screen up rather than starting another one; setFlags replaces the intent's earlier
        // flags.
        if (callDisplayMode == CallDisplayMode.FOREGROUND) startActivity(intent.setFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    /** Stops sharing the screen in the call. */
    open fun stopScreenSharing() {
        sharing?.stopScreenSharing(room)
        actionButtons[CallAction.SCREEN_SHARING]?.isActivated = false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(this, requestCode, grantResults)
    }

    override fun onUsersChanged(users: Iterable<UserDetails>) {
        // Stored so that a later publish gives the current users to the view model.
        this.users = users.toList()
        streamsViewController?.updateUsers(users)
    }

    override fun onStart() {
        super.onStart()
        started = true
    }

    override fun onStop() {
        started = false
        super.onStop()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        isPipActive = isInPictureInPictureMode
        streamsViewController?.onPipModeChanged(isInPictureInPictureMode)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        streamsViewController?.applyOrientation(newConfig)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only on a television are keys taken over: each key goes to the tap detector, which was
        // given this screen as its KeyEventListener, and the event counts as handled.
        if (!isTelevision()) return super.onKeyDown(keyCode, event)
        keyTapDetector.handleKeyDown(keyCode, event)
        return true
    }

    override fun onKeyTap(keyCode: Int, event: KeyEvent?) = featuredStreamsController.onKeyTap(keyCode, event)

    override fun onKeyDown2(keyCode: Int, event: KeyEvent?) = featuredStreamsController.onKeyDown2(keyCode, event)

    override fun onKeyMultiple(keyCode: Int, event: KeyEvent?, occurrences: Int) = featuredStreamsController.onKeyMultiple(keyCode, event, occurrences)

    override fun onDestroy() {
        keyTapDetector.reset()
        // The call observer is removed first, so the finishCall below sends no call callbacks back
        // into a screen being torn down.
        ongoingCall?.removeEventObserver(callEventObserver)
        // Only the current screen hangs up, and only a call that is neither ended nor failed; a
        // replaced screen leaves the call to its successor.
        if (instance === this && ongoingCall?.status.let { it != null && it != Call.Status.ENDED && it != Call.Status.FAILED }) finishCall()
        streamsViewController?.release()
        // The camera capturer is destroyed, and sharing.release stops screen sharing, before the
        // room is left, while the room can still unpublish.
        publisher?.capturer?.destroy()
        sharing?.release(room)
        room?.removeRoomObserver(roomObserver)
        room?.leave()
        AudioCallSession.instance.removeObserver(audioRouteObserver)
        // Only the current screen stops the shared audio session, which a newer screen may be
        // using.
        if (instance === this) AudioCallSession.instance.stop()
        callModule?.ongoingCall?.let { callModule?.notifyCallUIDestroyed(it, this) }
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * Only exceptions the SDK marks as call UI failures are this screen's to recover from.
     */
    override fun hasFailedWithThrowable(throwable: Throwable) = throwable.isPrivatorCallUIException()

    override fun getFailureRecoveryStrategy(throwable: Throwable) = RecoveryStrategy.CLOSE_CURRENT_ACTIVITY

    override fun onPreRecovery(recoverStrategy: RecoveryStrategy, throwable: Throwable) {
        // The call module is told the UI failed before the call is ended and the screen closes.
        callModule?.ongoingCall?.let { callModule?.notifyCallUIError(it, this, CallException(getString(R.string.privator_call_ended_with_unexpected_error))) }
        finishCall()
    }

    // What the streams tell the screen.
    override fun onPreviewShown() = Unit
    override fun onPreviewHidden() = Unit
    /**
     * A single tap on the streams shows or hides the action sheet.
     */
    override fun onSingleTap() = toggleControls()
    override fun onPreviewDismissed() = Unit
    override fun onSwapRequested() = Unit
    override fun onPublisherRemoved(leftAlone: Boolean, publisher: Publisher) = Unit
    override fun onStreamsRestored() = Unit
    override fun onLocalPreviewRestored() = Unit
    override fun onLocalPreviewRendered() = Unit
    override fun onFullScreenPreviewShown() = Unit
    override fun onFullScreenPreviewDismissed() = Unit
    override fun onStreamClicked() = Unit

    companion object {
        /** The call screen shown, if any. */
        @get:JvmName("instance")
        var instance: PrivatorCallActivity? = null
            /**
             * Set only by onCreate and cleared only by the same screen's onDestroy.
             */
            private set

        /**
         * Each of these accessors returns the same instance, for callers that use one of these
         * names.
         */
        @JvmStatic
        fun getInstance(): PrivatorCallActivity? = instance

        @JvmStatic
        fun get(): PrivatorCallActivity? = instance

        @JvmStatic
        fun getActivity(): PrivatorCallActivity? = instance

        val currentActivity: PrivatorCallActivity?
            get() = instance
    }
}

/** The route of the call screen's audio sheet that stands for [this] output, if any. */
private fun AudioOutputDevice.toAudioRoute(): AudioRoute? = when (this) {
    is AudioOutputDevice.EARPIECE -> AudioRoute.EARPIECE
    is AudioOutputDevice.LOUDSPEAKER -> AudioRoute.LOUDSPEAKER
    is AudioOutputDevice.WIRED_HEADSET -> AudioRoute.WIRED_HEADSET
    is AudioOutputDevice.BLUETOOTH -> AudioRoute.BLUETOOTH(identifier, name, batteryLevel,
            AudioRoute.BLUETOOTH.BluetoothConnectionStatus.valueOf(bluetoothConnectionStatus.name))
    else -> null
}

/** The output [this] route sends the audio to; none for muting. */
private fun AudioRoute.toOutputDevice(): AudioOutputDevice? = when (this) {
    AudioRoute.EARPIECE -> AudioOutputDevice.EARPIECE()
    AudioRoute.LOUDSPEAKER -> AudioOutputDevice.LOUDSPEAKER()
    AudioRoute.WIRED_HEADSET -> AudioOutputDevice.WIRED_HEADSET()
    is AudioRoute.BLUETOOTH -> toAudioOutputDevice()
    AudioRoute.MUTED -> null
}
