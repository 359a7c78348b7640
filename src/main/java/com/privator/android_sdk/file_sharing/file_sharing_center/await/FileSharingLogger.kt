package com.privator.android_sdk.file_sharing.file_sharing_center.await

import android.util.Log
import androidx.annotation.IntDef
import com.privator.android_common.logging.PriorityLogger

/**
 * FileSharing logger abstract class
 *
 * @param priority minimum priority of the messages to be logged
 * @constructor Create a FileSharing logger with the given priority.
 */
abstract class FileSharingLogger(@PriorityLevel priority: Int = Log.INFO) : PriorityLogger(priority) {

    /**
     * This limits the priority argument to these values. The two file-sharing flags are included
     * so they can be passed as well.
     */
    @IntDef(Log.VERBOSE, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT, Log.DEBUG, FILE_SHARING_UPLOAD, FILE_SHARING_DOWNLOAD)
    @MustBeDocumented
    @Retention(AnnotationRetention.SOURCE)
    annotation class PriorityLevel

    companion object {
        /**
         * Priority of FileSharing upload logger
         */
        const val FILE_SHARING_UPLOAD = 1 shl 10

        /**
         * Priority of FileSharing Download
         */
        const val FILE_SHARING_DOWNLOAD = 1 shl 11
    }

    /**
     * This is computed once at construction as the parent mask plus both flags. For example, a
     * parent target T becomes T or 3072.
     */
    override val target: Int = super.target or FILE_SHARING_UPLOAD or FILE_SHARING_DOWNLOAD

    /**
     * Gets called to receive messages logged at [Logger.INFO] level
     *
     * @param tag     Tag indicating context
     * @param message Info message
     */
    abstract override fun info(tag: String, message: String)

    /**
     * Gets called to receive messages logged at [Logger.VERBOSE] level
     *
     * @param tag     Tag indicating context
     * @param message Verbose message
     */
    abstract override fun verbose(tag: String, message: String)

    /**
     * Gets called to receive messages logged at [Logger.WARN] level
     *
     * @param tag     Tag indicating context
     * @param message Warning message
     */
    abstract override fun warn(tag: String, message: String)

    /**
     * Gets called to receive messages logged at [Logger.ERROR] level
     *
     * @param tag     Tag indicating context
     * @param message Error message
     */
    abstract override fun error(tag: String, message: String)

    /**
     * Gets called to receive messages logged at [Logger.DEBUG] level
     *
     * @param tag     Tag indicating context
     * @param message Debug message
     */
    abstract override fun debug(tag: String, message: String)


}
