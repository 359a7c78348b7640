package com.privator.android_sdk.call

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.util.Range
import android.util.Size
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.room.MediaRooms.await
import com.privator.android_sdk.ForegroundBackgroundOperationsDispatcher
import com.privator.android_audiosession.model.AudioOutputDevice
import com.privator.android_audiosession.session.AudioCallSession
import com.privator.android_sdk.EnvironmentImpl
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.R
import com.mikepenz.fastadapter.FastAdapter
import com.privator.android_sdk.call.featured.StreamSubscriberItem
import com.privator.android_sdk.call.ui.FeaturedStreamsView
import com.privator.android_sdk.call.ui.SmallLocalPreview
import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.android_sdk.client.PrivatorSDKClientState
import com.privator.android_sdk.chat.PrivatorChatActivity
import com.privator.android_sdk.intent.PrivatorIntent
import com.privator.android_sdk.intent.TARGET_USER_ALIASES_KEY
import com.privator.android_sdk.intent.call.CallCapabilities
import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.call.Call
import com.privator.communication_center.call_client.CallClient
import com.privator.communication_center.call_client.CallClientStatus
import com.privator.communication_center.call_client.CallUsers
import com.privator.core_av.capturer.CameraCapturer
import com.privator.core_av.capturer.capturer
import com.privator.core_av.capturer.video.provider.camera.CameraFrameProvider
import com.privator.core_av.capturer.video.provider.camera.CameraVideoFeeder
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherState
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomState
import com.privator.core_av.room.RoomToken
import com.privator.core_av.room.RoomUser
import com.privator.sdk_design.buttons.PrivatorActionButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** An app that sets the SDK up, with calls, against the server stand-in of CallUsers. */
class CallTestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Each test gets a new Application but the singletons are static, so they are cleared
        // before init, and the client's mInstance is cleared by reflection.
        PrivatorSDK.instance = null
        CommunicationCenter.setInstance(null)
        PrivatorSDKClient::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        PrivatorSDK.init(PrivatorSDK.Configuration(this, CallUsers.APP_ID).setEnvironment(EnvironmentImpl(CallUsers.server.baseUrl)).withCallEnabled())
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = CallTestApp::class)
class PrivatorCallActivityTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val client get() = PrivatorSDKClient.getInstance() as PrivatorSDKClient
    /**
     * Holds the activity that tearDown closes; a test that closes its activity itself sets this to
     * null first, so tearDown does not close it a second time.
     */
    private var screen: ActivityController<PrivatorCallSingleInstanceActivity>? = null

    @After
    fun tearDown() {
        // runCatching keeps a failure while closing the screen from stopping the cleanup steps
        // that follow.
        screen?.let { runCatching { it.pause().stop().destroy() } }
        // Services are destroyed before the client is disposed and the users are logged out, and
        // the static foreground flag is reset last so that the next test starts in the background.
        services.values.forEach { it.destroy() }
        client.dispose()
        CallUsers.logOutAll()
        Room.destroyAll()
        ForegroundBackgroundOperationsDispatcher.isForeground = false
    }

    /** ann, signed in to the SDK, calls bob, who answers on a CallClient of his own. */
    private fun annCallsBob(bob: String, capabilities: CallCapabilities = CallCapabilities()): Pair<PrivatorCallActivity, Call> {
        val callee = signIn(bob)
        // The intent asks for an audio and video call to bob alone, carrying the capabilities the
        // test passed in.
        val activity = placeCall(PrivatorIntent.Builder().startWithAudioVideoCall(app).with(arrayListOf(bob)).withCapabilities(capabilities).build())
        // ringing() waits for bob's first incoming call and removes it from his list before he
        // answers it.
        val answered = callee.ringing().apply { answer() }
        // singleOrNull is null for zero or for two or more publishers, so this returns only once
        // exactly one publisher has reached PUBLISHED.
        await { annRoom()?.publishers?.singleOrNull()?.state == PublisherState.PUBLISHED }
        return activity to answered
    }

    /** ann signed in to the SDK, and [other] on a CallClient of his own. */
    private fun signIn(other: String): CallUsers.User {
        Room.destroyAll() // rooms the other tests left
        // The call screen captures camera and microphone, so both permissions are granted before
        // it starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        client.init("ann", null)
        // Both the SDK client and the shared CallClient instance must be RUNNING before the other
        // user is signed in.
        await { client.state == PrivatorSDKClientState.RUNNING && CallClient.getInstance().status == CallClientStatus.RUNNING }
        // Creating the User adds it to the CallUsers list that tearDown logs out, then its own
        // client is started and awaited.
        return CallUsers.User(other).apply { client.init(other) }.also { user -> await { user.client.status == CallClientStatus.RUNNING } }
    }

    private fun placeCall(intent: Intent): PrivatorCallActivity {
        // setup() takes the activity through create, start and resume, and the controller is kept
        // in screen for tearDown.
        screen = Robolectric.buildActivity(PrivatorCallSingleInstanceActivity::class.java, intent).setup()
        return screen!!.get()
    }

    /** ann, signed in to the SDK with the app in front, is rung by bob, who calls from a CallClient of his own. */
    private fun bobCallsAnn(bob: String): Pair<Call, ActivityController<PrivatorCallActivity>> {
        val caller = signIn(bob)
        // With the app in the foreground the incoming call starts a screen; the background test
        // below expects only a notification.
        ForegroundBackgroundOperationsDispatcher.isForeground = true
        val call = caller.call("ann")
        await { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<PrivatorCallActivity>, intent).setup()
        // Plays the services started so far, so the ringing notification exists when the test
        // reads it.
        runServices()
        return call to controller
    }

    /** What the system does with the services the app starts: each runs its start command. */
    private val services = HashMap<String, ServiceController<out Service>>()

    private fun runServices() {
        while (true) {
            // nextStartedService takes each started intent off the queue, and the loop returns
            // once the queue is empty.
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            // A service is created on its first intent only; every intent, that one included, then
            // runs startCommand with flags 0 and start id 0.
            services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, 0)
        }
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** [alias]'s media in the call's room, published from the camera. */
    private fun publishIn(call: Call, alias: String): Pair<Room, Publisher> {
        // The token is minted for the call's ID with host localhost, so this room is the one the
        // call screen joins.
        val room = Room.get(RoomToken(CallUsers.server.media.mintToken(call.callID, host = "localhost")))
        room.join()
        await { room.roomState == RoomState.CONNECTED }
        // The capturer is built on a throwaway AppCompatActivity, with camera video and default
        // audio, and started before publishing.
        val camera = capturer<CameraCapturer>(Robolectric.buildActivity(AppCompatActivity::class.java).get()) { video = camera(); audio = default() }.apply { start() }
        // The alias given to RoomUser is the one the call screen lists for this stream.
        val publisher = room.create(RoomUser(userAlias = alias)).setCapturer(camera)
        room.publish(publisher)
        return room to publisher
    }

    @Test
    fun anIncomingCallRingsWithItsNotificationAndScreenAndAnsweringShowsEachOthersStream() {
        val (bobsCall, screen) = bobCallsAnn("bob")
        // This test closes its own controller at the end, so screen is cleared to keep tearDown
        // off it.
        this.screen = null
        val activity = screen.get()
        // single() also asserts that the ringing call posted exactly one notification.
        val ringing = notifications().single()
        assertEquals(listOf(app.getString(R.string.privator_call_answer), app.getString(R.string.privator_call_decline)), ringing.actions.map { it.title })

        activity.action(R.string.privator_call_answer).performClick()
        val (bobsRoom, bob) = publishIn(bobsCall, "bob")
        val featured = activity.findViewById<FeaturedStreamsView>(R.id.featured_streams_view)
        // One item in the featured list means bob's stream is shown.
        await { featured.leftRecyclerView.adapter?.itemCount == 1 }
        await { bobsRoom.streams.any { it.roomUser?.userAlias == "ann" } }
        // The answer restarts a service to change the notification, which then carries only a
        // hang-up action.
        runServices()
        assertEquals(listOf(app.getString(R.string.privator_call_hangup)), notifications().single().actions.map { it.title })

        bobsRoom.unpublish(bob)
        bobsRoom.leave()
        bobsCall.hangUp(Call.EndReason.HANGUP)
        // Once bob leaves and hangs up, the screen finishes and the notification is removed.
        await { activity.isFinishing && notifications().isEmpty() }
        screen.pause().stop().destroy()
    }

    @Test
    fun inTheBackgroundTheCallRingsAsANotificationWhoseAnswerOpensTheScreenOnTheAnsweredCall() {
        val caller = signIn("hal")
        ForegroundBackgroundOperationsDispatcher.isForeground = false
        val halsCall = caller.call("ann")
        await { notifications().isNotEmpty() }
        // In the background the call must not start any activity; the notification is the only way
        // in.
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
        // Sending the answer action's pending intent is what starts the call screen, which is then
        // built from that intent.
        notifications().single().actions.first { it.title == app.getString(R.string.privator_call_answer) }.actionIntent.send()
        await { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<PrivatorCallSingleInstanceActivity>, intent).setup()
        await { halsCall.status == Call.Status.CONNECTED && annRoom()?.publishers?.singleOrNull()?.state == PublisherState.PUBLISHED }
        assertEquals(listOf(app.getString(R.string.privator_call_hangup)), notifications().single().actions.map { it.title })
    }

    @Test
    fun aSecondScreenOnTheRingingCallTakesItOverAndAnswersIt() {
        val (bobsCall, first) = bobCallsAnn("ida")
        this.screen = null
        // A second screen on the same intent makes the first finish, while the call stays RINGING
        // until the second answers.
        val second = Robolectric.buildActivity(PrivatorCallActivity::class.java, first.intent).setup()
        assertTrue(first.get().isFinishing)
        first.pause().stop().destroy()
        assertEquals(Call.Status.RINGING, CallClient.getInstance().ongoingCall?.status)
        second.get().action(R.string.privator_call_answer).performClick()
        await { bobsCall.status == Call.Status.CONNECTED && annRoom()?.publishers?.singleOrNull()?.state == PublisherState.PUBLISHED }
        second.pause().stop().destroy()
    }

    @Test
    fun declinedFromItsNotificationTheCallEndsOnBothSidesAndItsNotificationGoes() {
        val (bobsCall, screen) = bobCallsAnn("eve")
        this.screen = null
        // Declining from the notification action, with no tap on the screen, ends the call as
        // DECLINED for bob and finishes the screen.
        val decline = notifications().single().actions.first { it.title == app.getString(R.string.privator_call_decline) }
        decline.actionIntent.send()
        await { bobsCall.status == Call.Status.ENDED && screen.get().isFinishing && notifications().isEmpty() }
        assertEquals(Call.EndReason.DECLINED, bobsCall.endReason)
        screen.pause().stop().destroy()
    }

    @Test
    fun hangingUpARunningCallEndsItOnBothSidesAndItsNotificationGoes() {
        val (activity, bobsCall) = annCallsBob("fay")
        // The call notification exists only after the started services have run.
        runServices()
        assertEquals(1, notifications().size)
        activity.action(R.string.privator_call_action_hangup).performClick()
        await { bobsCall.status == Call.Status.ENDED && notifications().isEmpty() }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theCallScreenPlacesTheCallShowsThePreviewAndControlsAndClosesWhenTheCallEnds() {
        val (activity, bobsCall) = annCallsBob("bob")
        assertTrue(activity.findViewById<SmallLocalPreview>(R.id.small_local_preview).visibility == View.VISIBLE)
        listOf(R.string.privator_call_action_microphone, R.string.privator_call_action_camera, R.string.privator_call_action_switch_camera,
                R.string.privator_call_action_hangup).forEach { assertTrue(activity.action(it).isShown) }
        assertEquals(CallClient.getInstance().ongoingCall?.callID, bobsCall.callID)
        // The room is kept before hanging up so its disposal can be checked after the screen is
        // gone.
        val room = annRoom()!!

        bobsCall.hangUp(Call.EndReason.HANGUP)
        await { activity.isFinishing }
        screen!!.pause().stop().destroy()
        screen = null
        // Once the activity is destroyed, no PrivatorCallActivity instance remains.
        assertEquals(null, PrivatorCallActivity.instance)
        await { room.roomState == RoomState.DISPOSED }
    }

    @Test
    fun theCallScreenJoinsACallByItsUrl() {
        val bobsCall = signIn("bob").call("una") // una is offline: the call rings on
        // The screen joins through the module's join URL for bob's call, which is still ringing
        // for una.
        placeCall(PrivatorIntent.Builder().startFromJoinCallUrl(app, CallUsers.module.joinUrl(bobsCall.callID)).build())
        await { annRoom()?.publishers?.singleOrNull()?.state == PublisherState.PUBLISHED }
        assertEquals(bobsCall.callID, CallClient.getInstance().ongoingCall?.callID)
    }

    @Test
    fun streamsMoveBetweenFeaturedAndThumbnailsAsParticipantsJoinAndLeave() {
        val (activity, bobsCall) = annCallsBob("bob")
        // Reads the aliases shown by a list; a missing adapter or one that is not a FastAdapter
        // gives an empty list.
        fun RecyclerView?.aliases() = (this?.adapter as? FastAdapter<*>)?.let { adapter ->
            (0 until adapter.itemCount).map { (adapter.getItem(it) as StreamSubscriberItem).userStream.stream.roomUser?.userAlias }
        }.orEmpty()
        val featured = activity.findViewById<FeaturedStreamsView>(R.id.featured_streams_view).leftRecyclerView
        val thumbnails = activity.findViewById<RecyclerView>(R.id.thumbnails_streams_recycler_view)
        val (bobsRoom, bob) = publishIn(bobsCall, "bob")
        await { featured.aliases() == listOf("bob") }
        // a one-to-one call features one stream: cid, who joins it, goes to the thumbnails
        val (cidsRoom, cid) = publishIn(bobsCall, "cid")
        await { thumbnails.aliases() == listOf("cid") }
        assertEquals(listOf("bob"), featured.aliases())

        bobsRoom.unpublish(bob)
        // With bob gone, cid moves up from the thumbnails into the featured list, and the
        // thumbnails empty.
        await { featured.aliases() == listOf("cid") && thumbnails.aliases().isEmpty() }
        cidsRoom.unpublish(cid)
        await { featured.aliases().isEmpty() }
        bobsRoom.leave()
        cidsRoom.leave()
    }

    /** A camera of the phone, as Robolectric's camera service describes it to WebRTC's Camera2 enumerator. */
    private fun addCamera(id: String, facing: Int) = shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id,
            ShadowCameraCharacteristics.newCameraCharacteristics().apply {
                shadowOf(this).set(CameraCharacteristics.LENS_FACING, facing)
                shadowOf(this).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                shadowOf(this).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
                shadowOf(this).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30)))
                shadowOf(this).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AF_MODE_OFF))
                shadowOf(this).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                        StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.PRIVATE, Size(640, 480)).build())
            })

    @Test
    fun theControlsMuteSwitchTheCameraRouteTheAudioAndOpenTheChat() {
        // Camera "0" faces front and "1" faces back, and the capturer opens on the front camera,
        // as checked below.
        addCamera("0", CameraMetadata.LENS_FACING_FRONT)
        addCamera("1", CameraMetadata.LENS_FACING_BACK)
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).let { audio ->
            shadowOf(audio).setOutputDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                    .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        }
        val (activity, _) = annCallsBob("dee", CallCapabilities().withChat())
        val publisher = annRoom()!!.publishers.single()
        // Each control toggles: microphone and camera mute the stream here, and the second
        // microphone click unmutes audio only.
        activity.action(R.string.privator_call_action_microphone).performClick()
        activity.action(R.string.privator_call_action_camera).performClick()
        assertTrue(publisher.stream.isAudioMuted && publisher.stream.isVideoMuted)
        activity.action(R.string.privator_call_action_microphone).performClick()
        assertTrue(!publisher.stream.isAudioMuted)
        val cameras = publisher.capturer!!.video!!.frameProvider as CameraFrameProvider
        assertTrue(cameras.currentCameraFeeder is CameraVideoFeeder.FRONT_CAMERA)
        activity.action(R.string.privator_call_action_switch_camera).performClick()
        await { cameras.currentCameraFeeder is CameraVideoFeeder.BACK_CAMERA }

        // the call started on the loudspeaker; the sheet lists the outputs and the earpiece is picked
        await { AudioCallSession.instance.currentAudioOutputDevice is AudioOutputDevice.LOUDSPEAKER }
        // The audio route button is found by its class's simple name among the views of the
        // actions sheet.
        activity.findViewById<ViewGroup>(R.id.call_actions_sheet).allViews().first { it.javaClass.simpleName == "PrivatorAudioRouteActionButton" }.performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // The last RecyclerView in the dialog's view tree is taken as the list of audio outputs.
        val items = sheet.window!!.decorView.allViews().filterIsInstance<RecyclerView>().last()
        val earpiece = app.getString(com.privator.sdk_design.R.string.privator_audio_route_earpiece)
        await { items.childCount >= 3 }
        (0 until items.childCount).map { items.getChildAt(it) }
                .first { item -> item.allViews().any { (it as? android.widget.TextView)?.text == earpiece } }.performClick()
        await { AudioCallSession.instance.currentAudioOutputDevice is AudioOutputDevice.EARPIECE }
        // Picking an output closes the sheet.
        assertTrue(!sheet.isShowing)

        activity.action(R.string.privator_call_action_chat).performClick()
        val chat = shadowOf(app).nextStartedActivity
        assertEquals(PrivatorChatActivity::class.java.name, chat.component?.className)
        // With chat enabled, the chat screen opens aimed at the call's other party, dee.
        assertEquals(listOf("dee"), chat.getStringArrayListExtra(TARGET_USER_ALIASES_KEY))
    }
}
