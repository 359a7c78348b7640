/*
 * Persists the logged user's alias and background-listening flag in private shared preferences
 * named after this object's class, tied to the current installation id. saveLoggedUser stamps that
 * id. getLoggedUserAlias returns the alias only while the stored id matches the current one, and
 * otherwise clears the user.
 */
package com.privator.android_sdk.utils

import android.content.Context

private const val KEY_LOGGED_USER_ALIAS = "logged_user_alias"
private const val KEY_LOGGED_USER_OPTIONS = "logged_user_options"
private const val KEY_INSTALLATION_ID = "installation_id"

object LoggedUserStorage {
    fun saveLoggedUser(context: Context, userAlias: String, keepListeningForEventsInBackground: Boolean) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // later reads in this process see the new values.
        context.getSharedPreferences(LoggedUserStorage::class.java.name, Context.MODE_PRIVATE)!!.edit()
            .putString(KEY_LOGGED_USER_ALIAS, userAlias)
            .putString(KEY_INSTALLATION_ID, InstallationId.getInstallationId(context))
            .putBoolean(KEY_LOGGED_USER_OPTIONS, keepListeningForEventsInBackground)
            .apply()
    }

    /**
     * Reads the flag without checking the installation id, and defaults to false when nothing was
     * saved.
     */
    fun keepsListeningInBackground(context: Context): Boolean {
        return context.getSharedPreferences(LoggedUserStorage::class.java.name, Context.MODE_PRIVATE)?.run {
            getBoolean(KEY_LOGGED_USER_OPTIONS, false)
        } ?: false
    }

    fun clearLoggedUser(context: Context) {
        // The installation id is kept, so only the two user entries are removed.
        context.getSharedPreferences(LoggedUserStorage::class.java.name, Context.MODE_PRIVATE)
            ?.edit()
            ?.remove(KEY_LOGGED_USER_ALIAS)
            ?.remove(KEY_LOGGED_USER_OPTIONS)
            ?.apply()
    }

    fun getLoggedUserAlias(context: Context): String? {
        // The logged user alias is returned only if the installationId is the same of the current one
        val sharedPreferences = context.getSharedPreferences(LoggedUserStorage::class.java.name, Context.MODE_PRIVATE)
        val storedInstallationId = sharedPreferences?.getString(KEY_INSTALLATION_ID, null)
        val userAlias = sharedPreferences?.getString(KEY_LOGGED_USER_ALIAS, null)
        val currentInstallationId = InstallationId.getInstallationId(context)

        // if installationId is not the same we need to clear all the preference in order to possibly store the current one
        if (storedInstallationId != currentInstallationId) {
            if (userAlias != null) {
                clearLoggedUser(context)
            }
            return null
        }
        return userAlias
    }
}
