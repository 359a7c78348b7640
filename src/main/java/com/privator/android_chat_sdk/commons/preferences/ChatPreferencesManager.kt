/*
 * Keeps one preferences file, opened by init, and one pending editor shared by all writers.
 * putStringSet opens the editor on the first write, and commit saves the batch and drops it. Reads
 * go straight to the file, so they see only committed values. Before init every call does nothing,
 * and get returns the default.
 */
package com.privator.android_chat_sdk.commons.preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The chat module's shared preferences. Writes are gathered until [commit]; reads see what was committed.
 */
internal object ChatPreferencesManager {

    private var preferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null

    fun init(context: Context, name: String) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        editor = null
    }

    fun putStringSet(key: String, value: Set<String>) {
        (editor ?: preferences?.edit()?.also { editor = it })?.putStringSet(key, value)
    }

    fun getStringSetOrNull(key: String, defaultValue: Set<String>): Set<String>? = preferences?.getStringSet(key, defaultValue)

    fun get(key: String, defaultValue: Set<String>): Set<String> = getStringSetOrNull(key, defaultValue) ?: defaultValue

    fun commit() {
        editor?.commit()
        editor = null
    }

    fun clear() {
        editor = null
        preferences?.edit()?.clear()?.commit()
    }
}
