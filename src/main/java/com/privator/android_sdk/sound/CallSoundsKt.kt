/*
 * Plays and stops the call sounds and vibrations: an incoming ringtone with a looping vibration,
 * and MediaPlayer clips for dialing, connecting, reconnecting, call ended and call errors. State
 * lives in Context extension properties delegated to FieldProperty and mostly read through
 * applicationContext, so the flags and players are shared by every Context that calls in;
 * ringTimer and handler are file-level. Each looping sound is guarded by a flag: play sets it, and
 * the matching stop returns at once unless it is set. The PrivatorCallActivity variants bind
 * LifecycleEvents callbacks that pause, resume or release their player with the activity.
 */
package com.privator.android_sdk.sound

import android.app.KeyguardManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.FieldProperty
import com.privator.android_common.LifecycleEvents
import com.privator.android_common.LifecyleBinder
import com.privator.android_sdk.R
import com.privator.android_sdk.call.PrivatorCallActivity
import java.util.Timer
import java.util.TimerTask

/**
 * Single timer that replays the ringtone every second; ringPhone creates it and stopRingPhone
 * cancels and clears it.
 */
private var ringTimer: Timer? = null

// properties
private var Context.isRinging: Boolean by FieldProperty { false }

/**
 * Set by playDialSound even when the clip did not start, so a later resume can start it; cleared
 * by stopDialSound or the destroy callback.
 */
private var Context.isDialing: Boolean by FieldProperty { false }

/**
 * Set only when playConnectCallSound actually starts the clip; stopConnectCallSound and the
 * destroy callback clear it.
 */
private var Context.isConnectingCall: Boolean by FieldProperty { false }

/**
 * Like isDialing, set by playReconnectSound whether or not the clip started.
 */
private var Context.isReconnecting: Boolean by FieldProperty { false }

/**
 * Main-looper handler used for the delayed stop in stopConnectCallSound;
 * removeCallbacksAndMessages(null) drops every pending post on it.
 */
private var handler = WeakHandler(Looper.getMainLooper())

/**
 * Off/on durations in milliseconds: wait 0, vibrate 1000, pause 1000. With repeat index 0 this
 * gives one second of vibration every two seconds.
 */
var Context.vibratePattern: LongArray by FieldProperty { longArrayOf(0, 1000, 1000) }

/**
 * Per-segment amplitudes for vibratePattern on API 26+: 0 for the wait, 255 (maximum) while
 * vibrating, 0 for the pause.
 */
var Context.vibrateAmplitudes: IntArray by FieldProperty { intArrayOf(0, 255, 0) }

/**
 * The initializer reads ringtoneUri on the same context.
 */
private var Context.ringtone: Ringtone? by FieldProperty { RingtoneManager.getRingtone(it, it.ringtoneUri) }

var Context.ringtoneUri: Uri? by FieldProperty { RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) }

/**
 * createPlayer can return null, so most uses of these players go through safe calls.
 */
private var Context.dialPlayer: MediaPlayer? by FieldProperty { createPlayer(it, R.raw.dial) }

private var Context.reconnectPlayer: MediaPlayer? by FieldProperty { createPlayer(it, R.raw.reconnect) }

private var Context.connectCallPlayer: MediaPlayer? by FieldProperty { createPlayer(it, R.raw.connect_call) }

private var Context.callEndedPlayer: MediaPlayer? by FieldProperty { createPlayer(it, R.raw.call_ended) }

private var Context.callErrorPlayer: MediaPlayer? by FieldProperty { createPlayer(it, R.raw.call_error) }

private var Context.vibrator: Vibrator by FieldProperty { it.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }

private var Context.audioManager: AudioManager by FieldProperty { it.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

/**
 * Single 200 ms buzz. It is skipped when there is no vibrator or the ringer is silent. It still
 * runs in vibrate mode, because isAudible rejects only silent.
 */
fun Context.playSingleVibration() {
    if (!applicationContext.vibrator.hasVibrator() || !isAudible()) return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) applicationContext.vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
    else @Suppress("DEPRECATION") applicationContext.vibrator.vibrate(200)
}

/**
 * Rings once per isRinging cycle. A call from a finishing PrivatorCallActivity does nothing. The
 * ringtone plays only in normal ringer mode. The timer replays it every second, starting after one
 * second, and skips ticks once ringing has stopped or the ringer mode has left normal.
 */
fun Context.ringPhone() {
    if (applicationContext.isRinging) return
    if ((this as? PrivatorCallActivity)?.isFinishing == true) return

    startRingVibration()
    applicationContext.ringtone?.let { ringtone ->
        applicationContext.audioManager.mode = AudioManager.MODE_RINGTONE
        // isRinging is still false at this point, because it is set only at the end of the
        // function.
        if (!applicationContext.isRinging && canRing()) ringtone.play()
    }

    ringTimer = Timer()
    ringTimer?.scheduleAtFixedRate(object : TimerTask() {
        override fun run() {
            if (!applicationContext.isRinging || !canRing()) return
            (applicationContext.ringtone)?.play()
        }
    }, 1000, 1000)
    // Set last, after the timer exists, so once the flag is true stopRingPhone finds a timer to
    // cancel.
    applicationContext.isRinging = true
}

fun Context.stopDialSound() {
    if (!applicationContext.isDialing) return

    // Pausing and seeking to 0 rewinds the clip instead of stopping it, so the prepared player can
    // be started again.
    if (applicationContext.dialPlayer?.isPlaying == true) {
        applicationContext.dialPlayer?.pause()
        applicationContext.dialPlayer?.seekTo(0)
    }

    applicationContext.isDialing = false
}

fun Context.stopReconnectSound() {
    if (!applicationContext.isReconnecting) return

    if (applicationContext.reconnectPlayer?.isPlaying == true) {
        applicationContext.reconnectPlayer?.pause()
        applicationContext.reconnectPlayer?.seekTo(0)
    }
    applicationContext.isReconnecting = false
}

fun Context.stopRingPhone() {
    if (!applicationContext.isRinging) return

    applicationContext.vibrator.cancel()
    applicationContext.ringtone?.stop()
    ringTimer?.cancel()
    ringTimer = null
    applicationContext.ringtone = null
    applicationContext.isRinging = false
}

/**
 * Builds a prepared player for a raw resource. On API 21+, MediaPlayer.create uses
 * voice-communication speech attributes and session id 0, and returns null if creation fails.
 * Older versions configure a player by hand on the voice-call stream, catch any exception and
 * return that player regardless.
 */
private fun createPlayer(context: Context, res: Int): MediaPlayer? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) MediaPlayer.create(
            context.applicationContext, res,
            AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            0) else MediaPlayer().apply {
        try {
            val fd = context.applicationContext.resources.openRawResourceFd(res)
            setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            @Suppress("DEPRECATION")
            this.setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
            prepare()
            // The descriptor is closed only after prepare has read the data source.
            fd.close()
        } catch (ignored: Exception) {
        }
    }
}

/**
 * True only in normal ringer mode, so the ringtone and gated clips stay quiet in vibrate and
 * silent modes.
 */
fun Context.canRing(): Boolean {
    return applicationContext.audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL
}

private fun Context.startRingVibration() {
    if (!applicationContext.vibrator.hasVibrator() || !isAudible()) return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) applicationContext.vibrator.vibrate(
            VibrationEffect.createWaveform(vibratePattern, vibrateAmplitudes, 0),
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
    ) else @Suppress("DEPRECATION") applicationContext.vibrator.vibrate(vibratePattern, 0)
}

/**
 * Reads Do Not Disturb from the global zen_mode setting. A missing setting throws and is caught,
 * giving false; below API 17 the result is always false.
 */
fun Context.isDND(): Boolean {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // "zen_mode": 1 = important interruptions only, 2 = no interruptions
            val currentInterruptionFilter = Settings.Global.getInt(contentResolver, "zen_mode")
            if (currentInterruptionFilter == 1 || currentInterruptionFilter == 2) return true
        }
    } catch (exception: Exception) {
    }

    return false
}

/**
 * Unlike canRing, this treats vibrate mode as audible, so vibrations still run there.
 */
private fun Context.isAudible(): Boolean {
    return applicationContext.audioManager.ringerMode != AudioManager.RINGER_MODE_SILENT
}

fun Context.isSilent(): Boolean {
    return applicationContext.audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT
}

fun Context.isScreenLocked(): Boolean {
    return (applicationContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked
}

/**
 * Plays the one-shot call-ended clip only if the player exists and is idle; a null player counts
 * as playing through ?: true. A buzz follows either way. The destroy callback releases
 * callErrorPlayer and cancels vibration, and callbacks are bound on every call.
 */
fun PrivatorCallActivity.playCallEndedSound() {
    if (!isFinishing && !(applicationContext.callEndedPlayer?.isPlaying ?: true)) {
        applicationContext.callEndedPlayer?.isLooping = false
        applicationContext.callEndedPlayer?.start()
    }
    playSingleVibration()

    LifecyleBinder.bind(this, object : LifecycleEvents {
        override fun start() {
        }

        override fun stop() {
        }

        override fun create() {
        }

        override fun destroy() {
            applicationContext.callErrorPlayer?.release()
            applicationContext.callErrorPlayer = null
            applicationContext.vibrator.cancel()
        }

        override fun resume() {
        }

        override fun pause() {
        }

    })
}

/**
 * Starts the looping connect clip, and binds its callbacks, only while isConnectingCall is false.
 * Pause drops pending delayed stops and rewinds the clip but keeps the flag, so resume restarts it
 * in normal ringer mode. Destroy also releases the player and clears the flag.
 */
fun PrivatorCallActivity.playConnectCallSound() {
    if (!isFinishing && !applicationContext.isConnectingCall) {
        applicationContext.connectCallPlayer?.isLooping = true
        applicationContext.connectCallPlayer?.start()
        applicationContext.isConnectingCall = true
        LifecyleBinder.bind(this, object : LifecycleEvents {
            override fun start() {
            }

            override fun stop() {
            }

            override fun create() {
            }

            override fun destroy() {
                // Drops any stop queued by stopConnectCallSound with instant false before stopping
                // at once.
                handler.removeCallbacksAndMessages(null)
                stopConnectCallSound()
                applicationContext.connectCallPlayer?.release()
                applicationContext.isConnectingCall = false
                applicationContext.connectCallPlayer = null
            }

            override fun resume() {
                if (!canRing() || !applicationContext.isConnectingCall || (applicationContext.connectCallPlayer?.isPlaying ?: true)) return
                applicationContext.connectCallPlayer?.start()
            }

            override fun pause() {
                handler.removeCallbacksAndMessages(null)
                stopConnectCallSound()
            }
        })
    }
}

/**
 * Starts the looping dial clip only in normal ringer mode, but sets isDialing regardless. Resume
 * then starts it without checking canRing. Callbacks are bound on every call.
 */
fun PrivatorCallActivity.playDialSound() {
    if (!isFinishing && (!applicationContext.isDialing && canRing())) {
        applicationContext.dialPlayer?.isLooping = true
        applicationContext.dialPlayer?.start()
    }
    applicationContext.isDialing = true
    LifecyleBinder.bind(this, object : LifecycleEvents {

        override fun start() {
        }

        override fun stop() {
        }

        override fun create() {
        }

        override fun destroy() {
            applicationContext.dialPlayer?.release()
            applicationContext.isDialing = false
            applicationContext.dialPlayer = null
        }

        override fun resume() {
            // A null player counts as playing, so resume does nothing after destroy has cleared
            // the player.
            if (!applicationContext.isDialing || (applicationContext.dialPlayer?.isPlaying ?: true)) return

            applicationContext.dialPlayer?.isLooping = true
            applicationContext.dialPlayer?.start()
            applicationContext.isDialing = true
        }

        override fun pause() {
        }
    })
}

/**
 * Same flow as playCallEndedSound, using the error clip: play once if idle, buzz, then release on
 * destroy.
 */
fun PrivatorCallActivity.playErrorSound() {
    if (!isFinishing && !(applicationContext.callErrorPlayer?.isPlaying ?: true)) {
        applicationContext.callErrorPlayer?.isLooping = false
        applicationContext.callErrorPlayer?.start()
    }
    playSingleVibration()
    LifecyleBinder.bind(this, object : LifecycleEvents {

        override fun start() {
        }

        override fun stop() {
        }

        override fun create() {
        }

        override fun destroy() {
            applicationContext.callErrorPlayer?.release()
            applicationContext.callErrorPlayer = null
            applicationContext.vibrator.cancel()
        }

        override fun resume() {
        }

        override fun pause() {
        }
    })
}

/**
 * Puts audio into call mode, replacing the ringtone mode that ringPhone sets.
 */
fun PrivatorCallActivity.setAudioManagerModeInCommunication() {
    applicationContext.audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
}

/**
 * Like playDialSound, but starting does not check the ringer mode. Pause rewinds the clip while
 * reconnecting, and resume restarts it only in normal ringer mode.
 */
fun PrivatorCallActivity.playReconnectSound() {
    if (!isFinishing && !applicationContext.isReconnecting) {
        applicationContext.reconnectPlayer?.isLooping = true
        applicationContext.reconnectPlayer?.start()
    }
    applicationContext.isReconnecting = true
    LifecyleBinder.bind(this, object : LifecycleEvents {
        override fun start() {
        }

        override fun stop() {
        }

        override fun create() {
        }

        override fun destroy() {
            applicationContext.reconnectPlayer?.release()
            applicationContext.isReconnecting = false
            applicationContext.reconnectPlayer = null
        }

        override fun resume() {
            if (!canRing() || !applicationContext.isReconnecting || (applicationContext.reconnectPlayer?.isPlaying ?: true)) return
            applicationContext.reconnectPlayer?.start()
        }

        override fun pause() {
            if (!applicationContext.isReconnecting) return
            applicationContext.reconnectPlayer?.pause()
            applicationContext.reconnectPlayer?.seekTo(0)
        }
    })
}

/**
 * Stops only the four looping sounds chosen by the flags; the call-ended and error clips are not
 * touched.
 */
fun Context.stopAllSounds(dial: Boolean = true, reconnect: Boolean = true, ring: Boolean = true, connect: Boolean = true) {
    if (dial) stopDialSound()
    if (reconnect) stopReconnectSound()
    if (ring) stopRingPhone()
    if (connect) stopConnectCallSound()
}

/**
 * Muting sets every player to 0. Unmuting sets the dial, call-ended and error clips to 1 and the
 * reconnect and connect clips to 0.7.
 */
fun Context.muteAllSounds(shouldMute: Boolean) {
    val volume = if (shouldMute) 0f else 1f
    val ringVolume = if (!shouldMute) .7f else 0f
    applicationContext.dialPlayer?.setVolume(volume, volume)
    applicationContext.reconnectPlayer?.setVolume(ringVolume, ringVolume)
    applicationContext.connectCallPlayer?.setVolume(ringVolume, ringVolume)
    applicationContext.callEndedPlayer?.setVolume(volume, volume)
    applicationContext.callErrorPlayer?.setVolume(volume, volume)
}

/**
 * If nothing is connecting, andThen runs at once. With instant true (the default) the clip
 * rewinds, andThen runs while the flag is still set, and then the flag clears. With instant false
 * the stop waits for the current loop to end.
 */
fun Context.stopConnectCallSound(instant: Boolean? = true, andThen: (() -> Unit)? = null) {
    if (!applicationContext.isConnectingCall) {
        andThen?.invoke()
        return
    }

    // Precondition: instant must not be null.
    if (instant!!) {
        if (applicationContext.connectCallPlayer?.isPlaying == true) {
            applicationContext.connectCallPlayer!!.pause()
            applicationContext.connectCallPlayer!!.seekTo(0)
        }

        andThen?.invoke()

        applicationContext.isConnectingCall = false

    } else {
        // let the current loop finish before stopping
        handler.postDelayed({
            // The delay is the time left in the current pass; for example, duration 3000 ms at
            // position 1200 ms waits 1800 ms. This inner call uses the default instant = true and
            // no andThen, so andThen runs exactly once, afterwards.
            stopConnectCallSound()
            andThen?.invoke()
        }, applicationContext.connectCallPlayer!!.duration.toLong() - applicationContext.connectCallPlayer!!.currentPosition)
    }
}
