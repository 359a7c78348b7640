/*
 * Joins a room through the helper, which waits for onRoomEnter, and checks that the room is
 * connected under its id. It then leaves and compares every recorded observer call, each written
 * as the method name plus its enum argument, in the order the calls arrived.
 */
package app.room

import com.privator.core_av.room.RoomState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomImplTest {

    @Test
    fun joinWithATokenAndLeave() {
        val events = MediaRooms.events()
        val room = MediaRooms.join("join-leave", events)
        assertEquals(RoomState.CONNECTED, room.roomState)
        assertEquals("join-leave", room.roomInfo?.roomId)
        room.leave()
        MediaRooms.await { "onRoomExit" in events }
        assertEquals(listOf("onRoomStateChanged CONNECTING", "onRoomStateChanged CONNECTED", "onRoomEnter",
            "onRoomStateChanged DISPOSING", "onRoomStateChanged DISPOSED", "onRoomExit"), events)
    }
}
