package com.privator.core_av.publisher

/**
 * Recordable interface
 */
interface Recordable {

    /**
     * A string representing the record stream
     *
     * @return the recording id
     */
    val recordingId: String?

    /**
     * Returns true if is recording
     *
     * @return is recording
     */
    val isRecording: Boolean

    /**
     * Returns true if a recorder can start for the the publisher
     *
     * @return canRecord
     */
    val canRecord: Boolean

    /**
     * Returns true if a recorder can start
     *
     * @return canStartRecorder
     */
    val canStartRecorder: Boolean

    /**
     * Asks the server to start the recorder for the publisher
     *
     * @param listener callback to listen the start success or error
     */
    fun startRecording(listener: RecordingListener)

    /**
     * Asks the server to stop the recorder for the publisher
     *
     * @param listener callback to listen the stop success or error
     */
    fun stopRecording(listener: RecordingListener)
}
