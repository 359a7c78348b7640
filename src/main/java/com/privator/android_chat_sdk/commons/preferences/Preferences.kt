/*
 * Applies the configuration block to the shared ChatPreferencesManager, commits it, and returns
 * it.
 */
package com.privator.android_chat_sdk.commons.preferences

internal fun buildPreferences(sharedPreferences: ChatPreferencesManager.() -> Unit) : ChatPreferencesManager {
    return ChatPreferencesManager.also(sharedPreferences).apply { commit() }
}
