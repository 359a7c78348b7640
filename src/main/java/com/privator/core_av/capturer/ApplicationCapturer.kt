package com.privator.core_av.capturer

import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.application.ApplicationFrameProvider

/**
 * Junction RetrieveApplicationCapturer that jointly controls both device microphone and datainput.
 */
interface ApplicationCapturer : Capturer<VideoController<ApplicationFrameProvider, FrameDispatcher>, AudioController>
