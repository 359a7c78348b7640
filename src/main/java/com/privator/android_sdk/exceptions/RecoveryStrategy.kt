/*
 * GlobalExceptionHandler maps every value except NO_OPERATION to a FireCrasher level.
 */
package com.privator.android_sdk.exceptions

enum class RecoveryStrategy {
    NO_OPERATION,
    RESTART_CURRENT_ACTIVITY,
    CLOSE_CURRENT_ACTIVITY,
    RESTART_APP
}
