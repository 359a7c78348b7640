/*
 * Displays an ongoing call notification, either as a foreground service or as a directly posted
 * notification. The companion show() chooses the path. When a service instance is alive or the app
 * is in the foreground, it packs every setting into a start intent; onStartCommand unpacks it into
 * the instance fields through readIntentExtras and calls startForeground. Otherwise, or when
 * startService throws, show() posts the same notification itself under a fixed tag. Both paths
 * build through buildNotification, which also creates the channel and may start ringing. The
 * static instance, set in onCreate and cleared in onDestroy, lets stop() end ringing, the service
 * and the notifications.
 */
package com.privator.android_sdk.call.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.privator.android_sdk.ForegroundBackgroundOperationsDispatcher
import com.privator.android_sdk.R
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.notification.internal.CallNotificationActionsReceiver
import com.privator.android_sdk.call.notification.internal.CallNotificationChannelMigration
import com.privator.android_sdk.intent.PrivatorIntent
import com.privator.android_sdk.sound.ringPhone
import com.privator.android_sdk.sound.stopRingPhone

/**
 * Foreground service showing the call notification
 */
internal class CallForegroundService : Service() {

    /**
     * These fields mirror the arguments of show(). They hold the values of the last start intent
     * and are filled only by readIntentExtras, just before startForegroundNotification reads them.
     */
    var title: String? = null
    var contentText: String = ""
    var smallIconResInt: Int = R.drawable.ic_privator_audio_call
    var channelID: String = ""
    var channelName: String = ""
    var color: Int? = null
    var extras: Bundle? = null

    /**
     * Serves as the startForeground id and is also the value put under callNotificationIdExtra on
     * the action intents.
     */
    var callNotificationId = 0
    /**
     * Every PendingIntent of one notification uses this same request code.
     */
    var pendingIntentRequestCode = 0
    var clickAction = ""
    var extraActions: Array<String> = arrayOf()
    var extraActionsLabels: Array<String> = arrayOf()
    var vibration: Boolean = false
    var ringtone: Boolean = false
    var autoCancel: Boolean = false
    var useTimer: Boolean = false
    var highPriority: Boolean = false
    var asActivity: Boolean = false

    override fun onBind(intent: Intent): IBinder? {
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onCreate() {
        super.onCreate()
        // Published so the companion stop() can reach the running service, and so show() treats
        // the service as alive.
        instance = this
    }

    override fun onDestroy() {
        // Stops ringing and removes the foreground notification before the instance reference is
        // dropped.
        clearNotification()
        instance = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            // Only the start action is handled. A null intent or any other action leaves the
            // current notification unchanged.
            when (it.action) {
                startForegroundAction -> {
                    readIntentExtras(it)
                    startForegroundNotification()
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    fun clearNotification() {
        applicationContext.stopRingPhone()
        // Passing true removes the notification as the service leaves the foreground state.
        stopForeground(true)
    }

    internal fun stopService() {
        clearNotification()
        // Ends the service; onDestroy then calls clearNotification again and clears instance.
        stopSelf()
    }

    private fun startForegroundNotification() {
        // Reads the fields that readIntentExtras has just filled, so it must run after that call.
        // Unlike the fallback in show(), this notification has no tag.
        startForeground(
            callNotificationId, buildNotification(applicationContext, asActivity, channelID, channelName, callNotificationId, pendingIntentRequestCode, contentText, smallIconResInt, title, color, vibration, ringtone, autoCancel, clickAction, extras, useTimer, highPriority, extraActions, extraActionsLabels)
        )
    }

    /**
     * The keys must match the ones written in show(). Missing values fall back to empty strings,
     * false, 0 or empty arrays.
     */
    private fun readIntentExtras(intent: Intent) {
        // show() writes a null title as an empty string, so after this round trip title is empty
        // rather than null.
        title = intent.getStringExtra("title")
        contentText = intent.getStringExtra("contentText") ?: ""
        channelName = intent.getStringExtra("channelName") ?: ""
        extras = intent.getBundleExtra("extras")
        // A missing icon yields resource id 0.
        smallIconResInt = intent.getIntExtra("smallIconResInt", 0)
        val foregroundColor = intent.getIntExtra("color", 0)
        // show() encodes a null color as 0, so 0 maps back to null here, and a real color value of
        // 0 cannot pass through. Example: color = null, then extra 0, then color = null, so
        // buildNotification makes no setColor call.
        color = if (foregroundColor != 0) foregroundColor else null
        callNotificationId = intent.getIntExtra("callNotificationId", 0)
        pendingIntentRequestCode = intent.getIntExtra("pendingIntentRequestCode", 0)
        channelID = intent.getStringExtra("channelID") ?: ""
        vibration = intent.getBooleanExtra("vibration", false)
        ringtone = intent.getBooleanExtra("ringtone", false)
        asActivity = intent.getBooleanExtra("asActivity", false)
        autoCancel = intent.getBooleanExtra("autoCancel", false)
        useTimer = intent.getBooleanExtra("useTimer", false)
        highPriority = intent.getBooleanExtra("highPriority", false)
        clickAction = intent.getStringExtra("clickAction") ?: ""
        extraActions = intent.getStringArrayExtra("extraActions") ?: emptyArray()
        extraActionsLabels = intent.getStringArrayExtra("extraActionsLabels") ?: emptyArray()
    }

    companion object {

        /**
         * Non-null only between onCreate and onDestroy of the running service.
         */
        private var instance: CallForegroundService? = null
        private const val startForegroundAction = "ACTION_START_FOREGROUND_SERVICE"
        const val callNotificationIdExtra = "CALL_NOTIFICATION_ID"
        /**
         * show() posts its fallback notification under this tag, and cancellations by id use it to
         * find that notification.
         */
        private const val notificationTag = "privator_callNotification"

        /**
         * Ringing is stopped first and independently of the service, because the direct-post path
         * may have started it with no service running. With no id, every notification is
         * cancelled; otherwise only the tagged one with that id.
         */
        internal fun stop(context: Context, callNotificationId: Int? = null) {
            val appContext = context.applicationContext
            appContext.stopRingPhone()
            instance?.stopService()

            if (callNotificationId == null) {
                CallNotificationChannelMigration.HELPER.cancelAllNotifications(context)
            } else {
                CallNotificationChannelMigration.HELPER.cancelNotification(context.applicationContext, callNotificationId, notificationTag)
            }
        }

        internal fun show(
            context: Context,
            asActivity: Boolean,
            channelID: String,
            channelName: String,
            callNotificationId: Int,
            pendingIntentRequestCode: Int,
            contentText: String,
            smallIconResInt: Int,
            title: String?,
            color: Int?,
            ringtone: Boolean,
            vibration: Boolean,
            autoCancel: Boolean,
            clickAction: String,
            extras: Bundle? = null,
            useTimer: Boolean = false,
            highPriority: Boolean = false,
            extraActions: Array<String>? = arrayOf(),
            extraActionsLabels: Array<String>? = arrayOf()
        ) {
            // The service path is tried only when the service already runs or the app is in the
            // foreground. Otherwise control falls through to the direct post below.
            if (instance != null || ForegroundBackgroundOperationsDispatcher.isForeground) {
                // Removes a tagged notification from an earlier direct post, so the same call does
                // not appear twice.
                CallNotificationChannelMigration.HELPER.cancelNotification(context, callNotificationId, notificationTag)

                val intent = Intent(context, CallForegroundService::class.java)
                intent.action = startForegroundAction
                intent.putExtra("channelID", channelID)
                intent.putExtra("channelName", channelName)
                intent.putExtra("callNotificationId", callNotificationId)
                intent.putExtra("pendingIntentRequestCode", pendingIntentRequestCode)
                intent.putExtra("contentText", contentText)
                intent.putExtra("smallIconResInt", smallIconResInt)
                intent.putExtra("color", color ?: 0)
                intent.putExtra("clickAction", clickAction)
                intent.putExtra("title", title ?: "")
                intent.putExtra("vibration", vibration)
                intent.putExtra("ringtone", ringtone)
                intent.putExtra("autoCancel", autoCancel)
                intent.putExtra("extras", extras)
                intent.putExtra("extraActions", extraActions)
                intent.putExtra("extraActionsLabels", extraActionsLabels)
                intent.putExtra("useTimer", useTimer)
                intent.putExtra("highPriority", highPriority)
                intent.putExtra("asActivity", asActivity)
                // startService can throw, for example when a background start is refused. The
                // failure is swallowed and the direct post below is used instead.
                val result = runCatching { context.startService(intent) }
                if (result.isSuccess) return
            }

            // post the notification directly when the service is not used or could not be started
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posted with the tag so stop() and the next show() can cancel it by id.
            notificationManager.notify(
                notificationTag, callNotificationId, buildNotification(
                    context,
                    asActivity,
                    channelID,
                    channelName,
                    callNotificationId,
                    pendingIntentRequestCode,
                    contentText,
                    smallIconResInt,
                    title,
                    color,
                    vibration,
                    ringtone,
                    autoCancel,
                    clickAction,
                    extras,
                    useTimer,
                    highPriority,
                    extraActions,
                    extraActionsLabels
                )
            )
        }

        private fun buildNotification(
            applicationContext: Context,
            asActivity: Boolean,
            channelID: String,
            channelName: String,
            callNotificationId: Int,
            pendingIntentRequestCode: Int,
            contentText: String,
            smallIconResInt: Int,
            title: String?,
            color: Int?,
            vibration: Boolean,
            ringtone: Boolean,
            autoCancel: Boolean,
            clickAction: String,
            extras: Bundle? = null,
            useTimer: Boolean = false,
            highPriority: Boolean = false,
            extraActions: Array<String>? = arrayOf(),
            extraActionsLabels: Array<String>? = arrayOf()
        ): Notification {
            // The channel is created on every build. Importance follows highPriority: true gives
            // IMPORTANCE_HIGH and, below, PRIORITY_MAX; false gives IMPORTANCE_LOW and
            // PRIORITY_LOW.
            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = if (highPriority) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_LOW
                val channel = NotificationChannel(channelID, channelName, importance)
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                channel.enableLights(true)
                channel.setBypassDnd(true)
                // Channel sound and vibration are off, so any ringing comes only from ringPhone
                // below.
                channel.setSound(null, null)
                channel.enableVibration(false)
                notificationManager.createNotificationChannel(channel)
            }
            // The full-screen target is the call activity when asActivity is true; otherwise it is
            // an intent with no component.
            val notifyIntent = if (asActivity) PrivatorIntent(applicationContext, PrivatorCallActivity::class.java) else Intent()
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT)
            if (extras != null) notifyIntent.putExtras(extras)
            val builder = NotificationCompat.Builder(applicationContext, channelID)
            val pendingIntent = PendingIntent.getActivity(applicationContext, pendingIntentRequestCode, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val mNotificationBuilder = builder
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setAutoCancel(false)
                .setOngoing(true)
            // Ringing starts here as a side effect of building. Example: ringtone=true,
            // highPriority=true, asActivity=false and the app in the background gives ringing; if
            // any one of these differs, the notification stays silent.
            if (ringtone && highPriority && !asActivity && !ForegroundBackgroundOperationsDispatcher.isForeground) applicationContext.ringPhone()
            if (useTimer) {
                mNotificationBuilder.setWhen(System.currentTimeMillis())
                mNotificationBuilder.setUsesChronometer(useTimer)
            }
            // A one-entry pattern with zero delay produces no vibration.
            mNotificationBuilder.setVibrate(longArrayOf(0L))
            builder.setDefaults(Notification.DEFAULT_LIGHTS)
            builder.setPriority(if (!highPriority) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_MAX)
            // Only high-priority notifications get a full-screen intent.
            if (highPriority) mNotificationBuilder.setFullScreenIntent(pendingIntent, highPriority)
            mNotificationBuilder.setSmallIcon(smallIconResInt).setCategory(NotificationCompat.CATEGORY_CALL).setContentTitle(title).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setContentText(contentText).setContentInfo("")
            if (color != null) builder.setColor(color)

            // Each extra action becomes a button that broadcasts its action string to
            // CallNotificationActionsReceiver, along with the extras and the notification id.
            // Labels are taken by index, so extraActionsLabels must be non-null and at least as
            // long as extraActions.
            extraActions?.forEachIndexed { index, action ->
                val intentAccept = Intent(applicationContext, CallNotificationActionsReceiver::class.java)
                intentAccept.action = action
                if (extras != null) intentAccept.putExtras(extras)
                intentAccept.putExtra(callNotificationIdExtra, callNotificationId)
                // Every button shares the same request code. With FLAG_UPDATE_CURRENT, their
                // PendingIntents stay separate only because their actions differ.
                val pendingIntentAccept = PendingIntent.getBroadcast(applicationContext, pendingIntentRequestCode, intentAccept, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                builder.addAction(0, extraActionsLabels!![index], pendingIntentAccept)
            }

            val intentAccept = Intent(applicationContext, CallNotificationActionsReceiver::class.java)
            intentAccept.action = clickAction
            // Unlike the buttons, the tap intent carries the notification id only when extras is
            // non-null.
            if (extras != null) {
                intentAccept.putExtras(extras)
                intentAccept.putExtra(callNotificationIdExtra, callNotificationId)
            }
            // A tap broadcasts clickAction to the receiver rather than opening an activity.
            builder.setContentIntent(PendingIntent.getBroadcast(applicationContext, pendingIntentRequestCode, intentAccept, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            return mNotificationBuilder.build()
        }
    }
}
