package com.privator.android_sdk.utils

import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.chat.PrivatorChatActivity

internal fun Throwable.isPrivatorAdditionalCallFeatureException() = isPrivatorFileSharingException() || isPrivatorScreenSharingException() || isPrivatorSnapshotException() || isPrivatorWhiteboardtException()

/**
 * && binds tighter than ||, so the start/destroy check applies only to the PrivatorCallActivity
 * message test.
 */
internal fun Throwable.isPrivatorCallUIException() = stackTrace.any { it.className.startsWith("com.privator.android_sdk.call") } || (wasCreatingActivity() || wasDestroyingActivity()) && message.orEmpty().contains(PrivatorCallActivity::class.java.name) || isPrivatorFileSharingException() || isPrivatorScreenSharingException() || isPrivatorSnapshotException() || isPrivatorWhiteboardtException()

/**
 * Frames under ChatController or PrivatorChatActivity are classed as chat UI instead.
 */
internal fun Throwable.isPrivatorChatSDKException() = stackTrace.any { it.className.startsWith("com.privator.android_chat_sdk") } && !isPrivatorChatUIException()

internal fun Throwable.isPrivatorChatUIException() = stackTrace.any { it.className.startsWith("com.privator.android_chat_sdk.ChatController") } || stackTrace.any { it.className.contains(PrivatorChatActivity::class.java.name) } || (wasCreatingActivity() || wasDestroyingActivity()) && message.orEmpty().contains(PrivatorChatActivity::class.java.name)

/**
 * Call UI matches take precedence over communication center frames.
 */
internal fun Throwable.isPrivatorCommunicationCenterSDKException() = stackTrace.any { it.className.startsWith("com.privator.communication_center") } && !isPrivatorCallUIException()

internal fun Throwable.isPrivatorFileSharingException() = stackTrace.any { it.className.startsWith("com.privator.android_sdk.file_sharing") }

internal fun Throwable.isPrivatorFrameworkException(): Boolean {
    // Throws ClassCastException if the instance is not a PrivatorSDK.
    val sdk = PrivatorSDK.instance as PrivatorSDK
    // Package of the host application, whose frames are ignored
    val appPackage = sdk.applicationContext.applicationInfo.className?.substringBeforeLast('.') ?: sdk.applicationContext.packageName
    // Counts com.privator frames outside the host package not already attributed to chat or
    // communication center.
    return stackTrace.filter { !it.className.startsWith(appPackage) }.any { it.className.startsWith("com.privator") } && !isPrivatorChatSDKException()&& !isPrivatorCommunicationCenterSDKException()
}

internal fun Throwable.isPrivatorScreenSharingException() = stackTrace.any { it.className.startsWith("com.privator.android_sdk.screen_sharing") }

internal fun Throwable.isPrivatorSnapshotException() = stackTrace.any { it.className.startsWith("com.privator.android_sdk.snapshot") }

internal fun Throwable.isPrivatorWhiteboardtException() = stackTrace.any { it.className.startsWith("com.privator.android_sdk.whiteboard") }

/**
 * Matches the message Android uses when an activity fails to launch.
 */
internal fun Throwable.wasCreatingActivity() = message.orEmpty().contains("Unable to start activity ComponentInfo")

internal fun Throwable.wasDestroyingActivity() = message.orEmpty().contains("Unable to destroy activity")
