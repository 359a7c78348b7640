package app.room

import android.os.Looper
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomObserver
import com.privator.core_av.room.RoomToken
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import privator.server.MediaHost
import java.lang.reflect.Proxy
import java.util.Collections

/** Test helpers: the media host on 127.0.0.1, rooms joined through it, and a recorder of room observer calls. */
object MediaRooms {
    val host: MediaHost by lazy { MediaHost().apply { start() } }

    fun core() = PrivatorCoreAV.init(PrivatorCoreAV.Builder(RuntimeEnvironment.getApplication())) as PrivatorCoreAV

    /** Joins [roomId] under [hostName] (each name gets a socket connection of its own) and waits until connected. */
    fun join(roomId: String, events: MutableList<String>, hostName: String = "127.0.0.1"): Room {
        core()
        val room = Room.get(RoomToken(host.mintToken(roomId, host = hostName))).addRoomObserver(recorder(events))
        room.join()
        await { "onRoomEnter" in events }
        return room
    }

    /** A RoomObserver that writes each call as "name arg", e.g. "onRoomStateChanged CONNECTED". */
    fun recorder(events: MutableList<String>): RoomObserver = Proxy.newProxyInstance(
        RoomObserver::class.java.classLoader, arrayOf(RoomObserver::class.java)
    ) { _, method, args ->
        if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(events, *(args ?: emptyArray()))
        events.add(listOfNotNull(method.name, args?.firstOrNull()?.takeIf { it is Enum<*> }).joinToString(" "))
        null
    } as RoomObserver

    fun events(): MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Runs the main looper until [condition] holds, for at most 10 s. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
