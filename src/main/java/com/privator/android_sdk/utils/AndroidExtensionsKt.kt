package com.privator.android_sdk.utils

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import androidx.annotation.RequiresApi
import java.io.Serializable
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Check if a notification channel is blocked
 *
 * @param channelId the id of target channel
 */
fun Context.isChannelBlocked(channelId: String): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getSystemService(NotificationManager::class.java)!!.let { manager -> manager.getNotificationChannel(channelId)?.let { it.importance == NotificationManager.IMPORTANCE_NONE } } ?: false

/**
 * Open System settings at notifications section
 */
fun Context.openNotificationSettings() {

    // The per-app notification settings screen exists only from API 26; older versions fall back
    // to the app details screen below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent().apply {
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        }.also(::startActivity)
        return
    }

    Intent().apply {
        action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        data = Uri.parse("package:$packageName")
    }.also(::startActivity)
}

/**
 * Restarts the application
 */
fun Context.restartApplication() {
    // Throws if the package declares no launch intent.
    val rebootIntent = packageManager.getLaunchIntentForPackage(packageName)!!
    // The restart intent clears the existing task and starts the launcher activity as its new
    // root.
    startActivity(Intent.makeRestartActivityTask(rebootIntent.component))
}

/**
 * Open System settings at notifications channels section
 *
 * @param channelId of the target channel
 */
@RequiresApi(Build.VERSION_CODES.O)
fun Context.openChannelSettings(channelId: String) {
    Intent().apply {
        action = Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
        putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
    }.also(::startActivity)
}

/**
 * Send an event in the form of a broadcast.
 *
 * @param event - the event name
 * @param extras - the payload, non primitive arguments are supported only if they are serializable or parcelable
 */
fun Context.sendEventBroadcast(event: String, vararg extras: Pair<String, Any?>) {
    // Restricting the intent to this package keeps the broadcast inside the app.
    Intent(event).also { intent ->
        intent.setPackage(packageName)
        // An unsupported value type returns from the whole function, so nothing is broadcast and
        // earlier extras are discarded.
        extras.forEach { argument ->
            when (argument.second) {
                // The cast picks a putExtra overload, so the key is still present, holding null.
                null -> intent.putExtra(argument.first, null as Serializable?)
                is Int -> intent.putExtra(argument.first, argument.second as Int)
                is Long -> intent.putExtra(argument.first, argument.second as Long)
                is CharSequence -> intent.putExtra(argument.first, argument.second as CharSequence)
                is String -> intent.putExtra(argument.first, argument.second as String)
                is Float -> intent.putExtra(argument.first, argument.second as Float)
                is Double -> intent.putExtra(argument.first, argument.second as Double)
                is Char -> intent.putExtra(argument.first, argument.second as Char)
                is Short -> intent.putExtra(argument.first, argument.second as Short)
                is Boolean -> intent.putExtra(argument.first, argument.second as Boolean)
                is Serializable -> intent.putExtra(argument.first, argument.second as Serializable)
                is Bundle -> intent.putExtra(argument.first, argument.second as Bundle)
                is Parcelable -> intent.putExtra(argument.first, argument.second as Parcelable)
                is Array<*> -> when {
                    (argument.second as Array<*>).isArrayOf<CharSequence>() -> intent.putExtra(argument.first, argument.second as Serializable)
                    (argument.second as Array<*>).isArrayOf<String>() -> intent.putExtra(argument.first, argument.second as Serializable)
                    (argument.second as Array<*>).isArrayOf<Parcelable>() -> intent.putExtra(argument.first, argument.second as Serializable)
                    else -> return
                }
                is IntArray -> intent.putExtra(argument.first, argument.second as IntArray)
                is LongArray -> intent.putExtra(argument.first, argument.second as LongArray)
                is FloatArray -> intent.putExtra(argument.first, argument.second as FloatArray)
                is DoubleArray -> intent.putExtra(argument.first, argument.second as DoubleArray)
                is CharArray -> intent.putExtra(argument.first, argument.second as CharArray)
                is ShortArray -> intent.putExtra(argument.first, argument.second as ShortArray)
                is BooleanArray -> intent.putExtra(argument.first, argument.second as BooleanArray)
                else -> return
            }
        }
    }.also {
        // Ordered delivery hands the intent to receivers one at a time by priority; a null
        // permission means receivers need none.
        sendOrderedBroadcast(it, null)
    }
}

/**
 * Get if the activity is visible or not
 *
 * @receiver Activity
 * @return Boolean
 */
fun Activity.isVisible(): Boolean {
    // findViewById yields null before a content view exists; isShown also requires every ancestor
    // to be visible and attached.
    val view = findViewById<View>(android.R.id.content)
    return view?.isShown ?: false
}

/**
 * Check if the current device is a tablet
 *
 * @receiver Activity
 * @return Boolean
 */
fun Activity.checkIsTablet(): Boolean {
    // Tablet means a physical diagonal of at least 7 inches. Example: 1200x1920 px at 240 dpi on
    // both axes gives 5 x 8 in, diagonal about 9.4, so true. 1080x1920 at 440 dpi gives about 2.5
    // x 4.4 in, diagonal about 5.0, so false.
    val display = windowManager.defaultDisplay
    val displayMetrics = DisplayMetrics().apply { display.getMetrics(this) }
    val widthInches = displayMetrics.widthPixels / displayMetrics.xdpi
    val heightInches = displayMetrics.heightPixels / displayMetrics.ydpi
    return sqrt(widthInches.toDouble().pow(2.0) + heightInches.toDouble().pow(2.0)) >= 7.0
}

/**
 * Check if a device network is a available or not
 *
 * @receiver Context
 * @return Boolean
 */
fun Context.isNetworkAvailable(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // From API 29 availability is judged by network capabilities instead of the deprecated
    // activeNetworkInfo.
    if (Build.VERSION.SDK_INT >= 29) {
        val network = connectivityManager.activeNetwork
        // With no active network this is null and the result is false.
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network)

        networkCapabilities?.let {
            // Only cellular, Wi-Fi or Ethernet transports count; the network is not checked for
            // validated internet access.
            if (it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return true
        }

        return false
    }

    // Any exception here is logged and reported as no network.
    return try {
        connectivityManager.activeNetworkInfo?.isConnected == true
    } catch (ex: Exception) {
        ex.printStackTrace()
        false
    }
}

/**
 * Check if the input key code is up d-pad button
 *
 * @receiver KeyCode
 * @return Boolean
 */
fun KeyCode.isUpButton() = codeValue == KeyEvent.KEYCODE_DPAD_UP

/**
 * Check if the input key code is down d-pad button
 *
 * @receiver KeyCode
 * @return Boolean
 */
fun KeyCode.isDownButton() = codeValue == KeyEvent.KEYCODE_DPAD_DOWN

/**
 * Check if the input key code is left d-pad button
 *
 * @receiver KeyCode
 * @return Boolean
 */
fun KeyCode.isLeftButton() = codeValue == KeyEvent.KEYCODE_DPAD_LEFT

/**
 * Check if the input key code is right d-pad button
 *
 * @receiver KeyCode
 * @return Boolean
 */
fun KeyCode.isRightButton() = codeValue == KeyEvent.KEYCODE_DPAD_RIGHT

/**
 * Check if the input key code is tab
 *
 * @receiver KeyCode
 * @return Boolean
 */
fun KeyCode.isTabKey() = codeValue == KeyEvent.KEYCODE_TAB

/**
 * Check if the input key code is confirm button
 *
 * @receiver KeyCode
 * @return Boolean
 */
fun KeyCode.isConfirmButton() = codeValue == KeyEvent.KEYCODE_DPAD_CENTER || codeValue == KeyEvent.KEYCODE_ENTER || codeValue == KeyEvent.KEYCODE_SPACE

/**
 * Check if the input key code is a d-pad button
 *
 * @receiver KeyCode
 * @return Boolean
 */
fun KeyCode.isDpad() = codeValue == KeyEvent.KEYCODE_DPAD_CENTER || codeValue == KeyEvent.KEYCODE_DPAD_LEFT || codeValue == KeyEvent.KEYCODE_DPAD_UP || codeValue == KeyEvent.KEYCODE_DPAD_RIGHT || codeValue == KeyEvent.KEYCODE_DPAD_DOWN || codeValue == KeyEvent.KEYCODE_ENTER || codeValue == KeyEvent.KEYCODE_SPACE || codeValue == KeyEvent.KEYCODE_TAB
