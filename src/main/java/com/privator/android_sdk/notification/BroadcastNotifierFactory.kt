package com.privator.android_sdk.notification

import android.annotation.SuppressLint
import android.content.Context
import com.privator.android_sdk.utils.sendEventBroadcast
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Defines a factory to create a proxy to send broadcast events to receivers.
 */
object BroadcastNotifierFactory {

    const val CHAT_EVENT_ACTION = "com.privator.android_sdk.CHAT_EVENT_ACTION"
    const val CALL_EVENT_ACTION = "com.privator.android_sdk.CALL_EVENT_ACTION"

    inline fun <reified T> createEventNotifier(context: Context, action: String): T {
        val classLoader = T::class.java.classLoader
        val interfaces = arrayOf(T::class.java as Class<*>)

        return Proxy.newProxyInstance(classLoader, interfaces, AbstractBroadcastNotifier(context, action)) as T
    }

    /**
     * The handler which sends the invoked notifier methods as broadcast messages to the receivers
     *
     * @param context the android context.
     * @param action the broadcast action.
     */
    class AbstractBroadcastNotifier(val context: Context, val action: String) : InvocationHandler {

        companion object {
            const val EVENT = "EVENT"
            const val DATA = "DATA"
        }

        @SuppressLint("UseSparseArrays")
        @Throws(IllegalAccessException::class, InvocationTargetException::class)
        override fun invoke(proxy: Any?, method: Method, args: Array<out Any>?): Any? {
            if (AbstractBroadcastNotifier::class.java.methods.contains(method))
                return if (!args.isNullOrEmpty()) method.invoke(this, *args)
                else method.invoke(this)
            context.sendEventBroadcast(action, EVENT to method.name, DATA to args?.toList())
            return null
        }
    }
}
