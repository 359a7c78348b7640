package com.privator.communication_center.utils.logging

import android.annotation.SuppressLint
import android.util.Log
import androidx.annotation.IntDef
import com.privator.core_av.utils.logging.CoreLogger

/**
 * The communication center logger
 */
abstract class CommCenterLogger
/**
 * Creates a instance of a comm center Logger
 *
 * @param priority the message priority
 */

@JvmOverloads constructor(priority: Int = Log.INFO) : CoreLogger(priority) {

  // Every level is abstract again, so each subclass must implement all five.
  abstract override fun error(tag: String, message: String)

  abstract override fun warn(tag: String, message: String)

  abstract override fun info(tag: String, message: String)

  abstract override fun debug(tag: String, message: String)

  abstract override fun verbose(tag: String, message: String)

  // Computed once, when the logger is created
  override val target: Int = super.target or CALL or CALL_CLIENT

  // CALL and CALL_CLIENT take bits 7 and 8 (128 and 256), so OR-ing them into the core target
  // keeps each target a separate bit.
  companion object {
    /**
     * The log target for core av
     */
    const val CALL = 1 shl 7
    /**
     * The log target for call client (core)
     */
    const val CALL_CLIENT = 1 shl 8

    /**
     * The communication center log target annotation
     */
    @SuppressLint("RestrictedApi")
    @MustBeDocumented
    @CoreLogger.Companion.LogTarget
    @IntDef(CALL, CALL_CLIENT)
    @Retention(AnnotationRetention.SOURCE)
    annotation class LogTarget
  }
}
