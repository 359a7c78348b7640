package com.privator.core_av.capturer.video.provider.application

import androidx.appcompat.app.AppCompatActivity
import app.capture.frame.window.WindowFrameProvider
import com.privator.core_av.capturer.video.provider.FrameProvider
import java.lang.ref.WeakReference

/**
 * Interface to get frames captured from the application as a [FrameProvider]
 */
interface ApplicationFrameProvider : FrameProvider {

    companion object {

        /**
         * Held weakly, so this cache alone never keeps the provider alive; once collected, get
         * builds a new one.
         */
        private var currentProvider: WeakReference<WindowFrameProvider>? = null

        /**
         * Get the current started [FrameProvider] instance, or a new one if none is started
         * @return [FrameProvider]
         */
        internal fun get(context: AppCompatActivity): WindowFrameProvider {
            val current = currentProvider?.get()
            // Only a started provider is reused; any other state drops the cached one without
            // stopping it.
            if (current == null || current.state != FrameProvider.State.STARTED) {
                val provider = WindowFrameProvider(context)
                currentProvider = WeakReference(provider)
                return provider
            }
            return current
        }
    }
}
