package com.privator.communication_center.call_client

import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CustomEvent
import com.privator.communication_center.call.IncomingCall
import com.privator.communication_center.call.OnCustomEventObserver
import com.privator.communication_center.call.participant.CallParticipantStatus
import app.room.MediaRooms.await
import com.corundumstudio.socketio.Transport
import com.corundumstudio.socketio.transport.NamespaceClient
import com.privator.communication_center.call_client.CallUsers.login
import com.privator.communication_center.call_client.CallUsers.module
import com.privator.communication_center.live_pointer.PointerEventListener
import com.privator.communication_center.live_pointer.TorriVik
import com.privator.communication_center.live_pointer.model.PointerEvent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import privator.server.CallChannelModule

@RunWith(RobolectricTestRunner::class)
class CallClientTest {

    @After
    fun tearDown() = CallUsers.logOutAll()

    /**
     * An app stops some time after it starts: here, once [alias]'s channel has moved from long polling to WebSocket.
     * Stopped in the middle of the move, the socket.io client closes the old connection late, and that drops the events
     * of the one it opens on resuming.
     */
    private fun onWebSocket(alias: String) = await {
        // Matches a socket.io client whose stored userAlias is the alias and whose base connection
        // runs on WEBSOCKET; the cast to NamespaceClient reaches that base client.
        CallUsers.server.channel.allClients.any { it.get<String>("userAlias") == alias && (it as NamespaceClient).baseClient.currentTransport == Transport.WEBSOCKET }
    }

    @Test
    fun logsInReportsItsStatusAndIsRefusedWithoutAnAlias() {
        val ann = login("ann")
        assertEquals("ann", ann.client.sessionUser?.userAlias)
        assertTrue(ann.client.sessionUser!!.canVideo)
        // The client is stopped only once it is on WebSocket.
        onWebSocket("ann")
        ann.client.stop()
        await { ann.client.status == CallClientStatus.STOPPED }
        ann.client.resume()
        await { ann.client.status == CallClientStatus.RUNNING }
        ann.client.destroy()
        await { "onCallClientDestroyed" in ann.events }
        // The recorder keeps the lifecycle callbacks in the order they came, one for each step
        // above.
        assertEquals(listOf("onCallClientInitialized", "onCallClientStopped", "onCallClientResumed", "onCallClientDestroyed"), ann.events)

        // The user is built directly, because login waits for RUNNING, which an empty alias never
        // reaches.
        val nobody = CallUsers.User("")
        nobody.client.init("")
        await { nobody.events.isNotEmpty() }
        assertEquals(listOf("onCallClientFailed"), nobody.events)
        assertEquals(CallClientStatus.STOPPED, nobody.client.status)
    }

    @Test
    fun dialAnswerConnectAndHangUp() {
        val bob = login("bob")
        val alice = login("alice")
        val call = alice.call("bob")
        // A new outgoing call is DIALING until the callee answers.
        assertEquals(Call.Status.DIALING, call.status)
        val ringing = bob.ringing()
        assertEquals(call.callID, ringing.callID)
        assertEquals("alice", ringing.participants.caller.user.userAlias)
        ringing.answer()
        await { call.status == Call.Status.CONNECTED && ringing.status == Call.Status.CONNECTED }
        assertTrue(call.hostToken != null && "onCallStarted" in alice.events && "onCallStarted" in bob.events)
        // While a call is ongoing the caller's client reports busy.
        assertTrue(alice.client.busy)
        await { call.participants.getCallee("bob")?.status == CallParticipantStatus.IN_CALL }
        // An upgrade from the caller becomes visible on bob's side as hasUpgraded on the caller
        // participant.
        call.upgradeCallType()
        await { call.isUpgraded && ringing.participants.getCaller("alice")?.hasUpgraded == true }

        // The callee hangs up, and the caller sees the same HANGUP reason and its ongoing call is
        // cleared.
        ringing.hangUp(Call.EndReason.HANGUP)
        await { call.status == Call.Status.ENDED }
        assertEquals(Call.EndReason.HANGUP, call.endReason)
        assertEquals(Call.Status.ENDED, ringing.status)
        assertEquals(null, alice.client.ongoingCall)
        assertTrue("onCallEnded HANGUP" in alice.events)
    }

    @Test
    fun declineOrStopDialling() {
        val dan = login("dan")
        val cat = login("cat")
        val declined = cat.call("dan")
        // A decline with reason DO_NOT_DISTURB reaches the caller as end reason DECLINED.
        dan.ringing().decline(Call.DeclineReason.DO_NOT_DISTURB)
        await { declined.status == Call.Status.ENDED }
        assertEquals(Call.EndReason.DECLINED, declined.endReason)

        val stopped = cat.call("dan")
        val ringing = dan.ringing()
        // The caller stops dialing, and the callee's ringing call ends with HANGUP.
        stopped.hangUp(Call.EndReason.HANGUP)
        await { ringing.status == Call.Status.ENDED }
        assertEquals(Call.EndReason.HANGUP, ringing.endReason)
        assertEquals(Call.Status.ENDED, stopped.status)
        assertTrue("onCallEnded DECLINED" in dan.events && "onCallEnded HANGUP" in dan.events)
    }

    @Test
    fun joinByUrlSeeParticipantsAndSendEventsAndPointer() {
        val eve = login("eve")
        val fay = login("fay")
        val call = eve.call("fay")
        val fayCall = fay.ringing().apply { answer() }
        await { call.status == Call.Status.CONNECTED && fayCall.status == Call.Status.CONNECTED }

        val gus = login("gus")
        // A third user joins the connected call through the module's join URL and is counted
        // IN_CALL by the caller.
        val joined = gus.join(module.joinUrl(call.callID))
        await { joined.status == Call.Status.CONNECTED }
        assertEquals(call.callID, joined.callID)
        await { call.participants.getParticipant("gus")?.status == CallParticipantStatus.IN_CALL }

        val received = mutableListOf<CustomEvent>()
        joined.addCustomEventObserver(object : OnCustomEventObserver {
            // Only events named POINTER_EVENT are delivered to this observer.
            override val eventNames = listOf(CallChannelModule.POINTER_EVENT)
            override fun onEventReceived(event: CustomEvent) { received.add(event) }
        })
        val pointed = mutableListOf<PointerEvent>()
        TorriVik.startListeningToPointerEvents(fayCall, object : PointerEventListener {
            override fun onPointerEvent(call: Call, pointerEvent: PointerEvent) { pointed.add(pointerEvent) }
            override fun onPointerIdle(call: Call, lastPointerEvent: PointerEvent) = Unit
        }, 50L)
        // A pointer from someone who is not in the call points at nothing. On a device, an uncaught exception stops the app.
        val crashes = mutableListOf<Throwable>()
        val stopsTheApp = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions are collected instead of ending the run, and the handler is put back
        // once both events have arrived.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // zed is not in the call, so this pointer has no participant to point from.
        call.sendCustomEvent(CustomEvent(CallChannelModule.POINTER_EVENT, JSONObject(
            """{"relativeX": 1, "relativeY": 1, "videoWidth": 64, "videoHeight": 120, "streamId": "s1", "userAlias": "zed"}""")))
        // The position is read relative to the video size: 32 of 64 gives 50 percent across and 90
        // of 120 gives 75 percent down.
        call.sendCustomEvent(CustomEvent(CallChannelModule.POINTER_EVENT, JSONObject(
            """{"relativeX": 32, "relativeY": 90, "videoWidth": 64, "videoHeight": 120, "streamId": "s1", "userAlias": "eve"}""")))
        await { pointed.isNotEmpty() && received.isNotEmpty() }
        Thread.setDefaultUncaughtExceptionHandler(stopsTheApp)
        assertEquals(listOf<Throwable>(), crashes)
        assertEquals("eve", pointed[0].requester.user.userAlias)
        assertEquals(50f, pointed[0].pointerPosition.horizontalPercent)
        assertEquals(75f, pointed[0].pointerPosition.verticalPercent)
        // The event data arrives as an array whose first element is the JSON that was sent.
        assertEquals("s1", JSONObject((received[0].data as Array<*>)[0].toString()).getString("streamId"))

        joined.hangUp(Call.EndReason.HANGUP)
        await { call.participants.getParticipant("gus")?.status == CallParticipantStatus.LEFT }
        // A participant leaving does not end the call for the others.
        assertEquals(Call.Status.CONNECTED, call.status)
        call.hangUp(Call.EndReason.HANGUP)
        await { fayCall.status == Call.Status.ENDED }
    }

    @Test
    fun aCallPushShowsTheIncomingCall() {
        val hal = login("hal")
        val ivy = login("ivy")
        onWebSocket("hal")
        hal.client.stop()
        // Once hal's client is stopped the module no longer counts him online, so the call to him
        // goes out as a push.
        await { "hal" !in module.online }
        val call = ivy.call("hal")
        await { module.pushes["hal"]?.isNotEmpty() == true }
        hal.client.resume()
        // logged in again, hal hears of the call that still rings for him
        val ringing = hal.ringing()
        assertEquals(call.callID, ringing.callID)
        await { hal.client.status == CallClientStatus.RUNNING }

        var refused: String? = null
        // An empty JSON object is refused through onError with a message that starts with
        // "Unsupported notification".
        hal.client.handleNotification("{}", object : OnNotificationObserver {
            override fun onSuccess(call: IncomingCall?) = throw AssertionError()
            override fun onError(error: String?) { refused = error }
        })
        assertTrue(refused!!.startsWith("Unsupported notification"))
        var shown: IncomingCall? = null
        // The recorded push resolves to the same IncomingCall that already rings, still RINGING,
        // not to a second one.
        hal.client.handleNotification(module.pushes["hal"]!![0], object : OnNotificationObserver {
            override fun onSuccess(call: IncomingCall?) { shown = call }
            override fun onError(error: String?) = throw AssertionError(error)
        })
        assertSame(ringing, shown)
        assertEquals(Call.Status.RINGING, ringing.status)
        shown!!.answer()
        await { call.status == Call.Status.CONNECTED }
    }
}
