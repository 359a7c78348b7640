package app.room

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomObserver
import com.privator.core_av.room.RoomToken
import org.robolectric.Robolectric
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

    /** An observer of [type] that writes each call as "name arg", e.g. "onRoomStateChanged CONNECTED". */
    fun <T> recorder(events: MutableList<String>, type: Class<T>): T = type.cast(Proxy.newProxyInstance(
        type.classLoader, arrayOf(type)
    ) { _, method, args ->
        if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(events, *(args ?: emptyArray()))
        events.add(listOfNotNull(method.name, args?.firstOrNull()?.takeIf { it is Enum<*> }).joinToString(" "))
        null
    })

    fun recorder(events: MutableList<String>) = recorder(events, RoomObserver::class.java)

    fun activity(): AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat) }.setup().get()

    fun events(): MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Runs the main looper until [condition] holds, for at most 20 s. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
