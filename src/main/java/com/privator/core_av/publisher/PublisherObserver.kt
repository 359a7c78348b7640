package com.privator.core_av.publisher

/**
 * Publisher observer is used to register callbacks concerning the local publisher
 */
interface PublisherObserver {

    /**
     * This callback is fired notifying that a new publisher is available in the room.
     *
     * @param publisher the new publisher
     */
    fun onLocalPublisherAdded(publisher: Publisher)

    /**
     * This callback is fired every time the state of the local publisher change
     *
     * @param publisher that notifies the state
     * @param state the current publisher state
     */
    fun onLocalPublisherStateChanged(publisher: Publisher, state: PublisherState)

    /**
     * This callback is fired every time the audio state of the stream changes
     *
     * @param publisher that notifies the audio state
     * @param muted a boolean telling if the stream has been muted
     */
    fun onLocalPublisherAudioMuted(publisher: Publisher, muted: Boolean)

    /**
     * This callback is fired every time the video state of the stream changes
     *
     * @param publisher that notifies the video state
     * @param muted a boolean telling if the stream has been muted
     */
    fun onLocalPublisherVideoMuted(publisher: Publisher, muted: Boolean)

    /**
     * This callback is fired when the stream changes connection status.
     *
     * @param publisher that notifies the connection state
     * @param connected a boolean telling if the stream is connected to server
     */
    fun onLocalPublisherConnected(publisher: Publisher, connected: Boolean)

    /**
     * This callback is fired every time an error occurs.
     *
     * @param publisher that notified the error
     * @param reason the error
     */
    fun onLocalPublisherError(publisher: Publisher, reason: String)

}
