package com.privator.core_av

import com.privator.core_av.view.StreamView

/**
 * Callers implement this to learn when a stream view can start playing its stream.
 */
interface OnStreamListener {
  /**
   * Invoked when the stream is ready to play into the [streamView]
   *
   * @param streamView The stream view containing the [stream]
   * @param stream The stream to be plaied
   */
  fun onReadyToPlay(streamView: StreamView, stream: Stream)
}
