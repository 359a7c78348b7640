package com.privator.core_av.capturer

import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.screen.ScreenFrameProvider

/**
 * A capturer whose video controller gets its frames from a [ScreenFrameProvider]
 * and dispatches them through a [FrameDispatcher].
 */
interface ScreenCapturer : Capturer<VideoController<ScreenFrameProvider, FrameDispatcher>, AudioController>
