/*
 * Turns client support details into one log message, chosen by which dates are present and whether
 * the end of support has passed. Each message goes to the Android log and, when one is set, to the
 * communication center's logger.
 */
@file:JvmName("ClientSupportDetailsKt")

package com.privator.communication_center.networking.models

import android.util.Log
import com.privator.communication_center.CommunicationCenter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun ClientSupportDetails.logIfDeprecated() {

    // Fetched before the early return, so a missing instance throws even when nothing would be
    // logged.
    val communicationCenter = CommunicationCenter.instance!! as CommunicationCenter

    // Returns quietly only when the flag is false and both dates are null; any one of them is
    // enough to log.
    if (!(deprecated || deprecatedFrom != null || endOfSupport != null))
        return

    // Date strings must match this pattern with a literal Z, are read in the default time zone,
    // and a non-matching string makes parse throw.
    val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
    val deprecatingSince = deprecatedFrom?.let { dateFormatter.parse(it) }
    val endOfSupport = endOfSupport?.let { dateFormatter.parse(it) }

    // Without a start date the message names no date, even when an end date was given, since this
    // branch is checked first.
    if (deprecatingSince == null) {
        val deprecatedMessage =
            "This client version has been deprecated.\n" +
                    "Please update your sdk version to the latest version available as soon as possible.\n" +
                    "See https://docs.privator.com/clientsdk/ for more details."
        Log.w("Privator", deprecatedMessage)
        communicationCenter.logger?.warn(256, "Privator", deprecatedMessage)
    } else if (endOfSupport == null) {
        val deprecatedMessage =
            "This client version has been deprecated on ${deprecatingSince}.\n" +
                    "Please update your sdk version to the latest version available as soon as possible.\n" +
                    "See https://docs.privator.com/clientsdk/ for more details."
        Log.w("Privator", deprecatedMessage)
        communicationCenter.logger?.warn(256, "Privator", deprecatedMessage)
    } else if (endOfSupport.after(Date())) {
        val deprecatedMessage =
            "This client version has been deprecated on ${deprecatingSince}.\n" +
                    "It will be supported until ${endOfSupport}.\n" +
                    "Please update your sdk version to the latest version available as soon as possible.\n" +
                    "See https://docs.privator.com/clientsdk/ for more details."
        Log.w("Privator", deprecatedMessage)
        communicationCenter.logger?.warn(256, "Privator", deprecatedMessage)
    } else {
        val message =
            "This client version has reached end of support on ${endOfSupport}.\n" +
                    "SDK connection with server could be inhibited at any time.\n" +
                    "Please update your sdk to the latest version available.\n" +
                    "See https://docs.privator.com/clientsdk/ for more details"
        Log.w("Privator", message)
        // Only this case goes to the logger as an error; the Android log still uses a warning.
        communicationCenter.logger?.error(256, "Privator", message)
    }
}
