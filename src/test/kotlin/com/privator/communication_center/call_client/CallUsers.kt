package com.privator.communication_center.call_client

import app.room.MediaRooms.await
import com.privator.communication_center.CommunicationCenter
import com.privator.communication_center.call.Call
import com.privator.communication_center.call.CallCreationException
import com.privator.communication_center.call.IncomingCall
import com.privator.communication_center.call.OnCallCreationObserver
import com.privator.communication_center.call.OnCallEventObserver
import com.privator.communication_center.env.EnvironmentImpl
import org.robolectric.RuntimeEnvironment
import privator.server.CallChannelModule
import privator.server.PrivatorServer
import java.lang.reflect.Proxy
import java.util.Collections

/** Test helpers: the Privator server stand-in on 127.0.0.1, and users logged in to it, each with a CallClient of its own. */
object CallUsers {
    const val APP_ID = "test-app"
    val module = CallChannelModule(setOf(APP_ID))
    val server: PrivatorServer by lazy { PrivatorServer().start(module) }
    private val loggedIn: MutableList<User> = Collections.synchronizedList(mutableListOf())

    /** Logs every user out, so that none reconnects later and answers for its alias in another test. */
    fun logOutAll() = synchronized(loggedIn) { loggedIn.forEach { it.client.destroy() }; loggedIn.clear() }

    /** A user: its client, what its observers were told, and the calls that rang for it. */
    class User(val alias: String) {
        val client = CallClient()
        val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val incoming: MutableList<IncomingCall> = Collections.synchronizedList(mutableListOf())

        init {
            loggedIn += this
            client.addStatusObserver(recorder(OnCallClientObserver::class.java, events))
            client.addIncomingCallObserver(object : OnIncomingCallObserver {
                override fun onIncomingCall(call: IncomingCall) {
                    incoming.add(call.addEventObserver(recorder(OnCallEventObserver::class.java, events)) as IncomingCall)
                }
            })
        }

        fun call(vararg users: String): Call = created { client.call(users.toList(), it) }

        fun join(url: String): Call = created { client.join(url, it) }

        /** The call that [start] creates, observed. */
        private fun created(start: (OnCallCreationObserver) -> Unit): Call {
            var created: Call? = null
            start(object : OnCallCreationObserver {
                override fun onCallCreationSuccess(call: Call) {
                    created = call.addEventObserver(recorder(OnCallEventObserver::class.java, events))
                }

                override fun onCallCreationError(reason: CallCreationException) = throw reason
            })
            await { created != null }
            return created!!
        }

        fun ringing(): IncomingCall {
            await { incoming.isNotEmpty() }
            return incoming.removeAt(0)
        }
    }

    /** CommunicationCenter set to the server, and [alias] logged in. */
    fun login(alias: String): User {
        val center = CommunicationCenter.instance as CommunicationCenter?
        if (center?.environment?.url != server.baseUrl) {
            CommunicationCenter.setInstance(null)
            CommunicationCenter.init(CommunicationCenter.Builder(RuntimeEnvironment.getApplication(), APP_ID)
                .setEnvironment(EnvironmentImpl(server.baseUrl, PrivatorServer.CHANNEL_PATH, "")))
        }
        return User(alias).apply {
            client.init(alias)
            await { client.status == CallClientStatus.RUNNING }
        }
    }

    /** An observer of [type] that writes each call as its name and enum arguments, e.g. "onCallEnded HANGUP". */
    fun <T> recorder(type: Class<T>, events: MutableList<String>): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        when (method.name) {
            "equals" -> proxy === args[0]
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> type.simpleName
            else -> events.add((listOf(method.name) + args.orEmpty().filterIsInstance<Enum<*>>()).joinToString(" ")).let { null }
        }
    })
}
