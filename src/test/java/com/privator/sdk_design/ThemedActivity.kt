package com.privator.sdk_design

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A started AppCompatActivity with the call theme, showing [content] (an empty frame if none). */
fun themedActivity(content: ((AppCompatActivity) -> View)? = null): AppCompatActivity {
    val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
    controller.get().setTheme(R.style.PrivatorSDKDesign_Theme_Call)
    controller.setup()
    val activity = controller.get()
    activity.setContentView(content?.invoke(activity) ?: FrameLayout(activity))
    idle()
    return activity
}

/** Runs what the main looper has due within [millis], animations included. */
fun idle(millis: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
