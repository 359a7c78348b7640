package com.privator.core_av.capturer

import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.video.VideoController
import com.privator.core_av.capturer.video.dispatcher.FrameDispatcher
import com.privator.core_av.capturer.video.provider.camera.CameraFrameProvider

/**
 * Virtual RetrieveCameraCapturer that jointly controls both device microphone and camera.
 *
 */
interface CameraCapturer : Capturer<VideoController<CameraFrameProvider, FrameDispatcher>, AudioController>
