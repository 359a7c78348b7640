package com.privator.core_av.publisher

/**
 * Recording callback
 */
interface RecordingListener {

    /**
     * Called if the operation has an error
     *
     * @param recordId the recordId
     * @param isRecording is record active
     * @param reason the error
     */
    fun onError(recordId: String?, isRecording: Boolean, reason: RecordingException)

    /**
     * Called if the operation success
     *
     * @param recordId the recordId or null if the operation stop recording has success
     * @param isRecording is record active
     */
    fun onSuccess(recordId: String?, isRecording: Boolean)
}
