/*
 * A no-argument action that calls the activity's setAudioManagerModeInCommunication extension when
 * invoked.
 */
package com.privator.android_sdk.call.streams

import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.sound.setAudioManagerModeInCommunication

internal class FinishCallAction(private val activity: PrivatorCallActivity) : () -> Unit {
    override fun invoke() {
        activity.setAudioManagerModeInCommunication()
    }
}
