package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.model.NotificationIncomingChatMessage
import java.util.HashMap

/**
 * List of supported events payload.
 */
object NotificationEventsSupported {

    /**
     * New chat message event name paired with its payload type.
     */
    val CHAT_NEW_MESSAGE: Pair<String, Class<*>> = "on_message_sent" to NotificationIncomingChatMessage::class.java

    /**
     * Use reflection to generate a list of events.
     */
    fun getEventNames(): HashMap<String, Class<*>> {
        val fields = NotificationEventsSupported::class.java.declaredFields
        val names = HashMap<String, Class<*>>(fields.size)
        for (field in fields)
            // A field that cannot be cast is skipped silently.
            try {
                // Only fields prefixed CHAT_ count as events, which leaves out other declared
                // fields such as the object instance.
                if (field.name.startsWith("CHAT_"))
                    field.apply { isAccessible = true }.get(field.name).let {
                        val pair = it as Pair<String, Class<*>>
                        names[pair.first] = pair.second
                    }
            } catch (ignored: Throwable) {
            }
        // The map is rebuilt on every call, and a repeated event name keeps the last pair.
        return names
    }

    /**
     * Returns the supported type related to the event
     *
     * @param event
     * @return the related class or null if not supported
     */
    fun getSupportedType(event: String): Class<*>? = getEventNames()[event]
}
