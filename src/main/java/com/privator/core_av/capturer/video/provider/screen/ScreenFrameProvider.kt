/*
 * Hands out a screen-capture frame provider, keeping only a weak reference to the last one
 * created. That provider is reused while it is still started; otherwise a new one is built and
 * cached.
 */
package com.privator.core_av.capturer.video.provider.screen

import androidx.appcompat.app.AppCompatActivity

import app.capture.screen.ScreenCaptureFrameProvider

import com.privator.core_av.capturer.video.provider.FrameProvider

import java.lang.ref.WeakReference

interface ScreenFrameProvider : FrameProvider {

    companion object {
        private var currentProvider: WeakReference<ScreenFrameProvider>? = null

        /**
         * @suppress
         */
        internal fun get(context: AppCompatActivity) : ScreenFrameProvider {
            var provider = currentProvider?.get()

            // A null or collected reference gives a null state, which also fails this check. So
            // only a live, STARTED provider is reused.
            if (provider?.state != FrameProvider.State.STARTED)
                provider = null

            if (provider != null) {
                return provider
            }

            provider = ScreenCaptureFrameProvider(context)
            currentProvider = WeakReference(provider)
            return provider
        }
    }
}
