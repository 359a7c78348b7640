/*
 * The handler calls hasFailedWithThrowable first, then getFailureRecoveryStrategy, then
 * onPreRecovery before recovery runs.
 */
package com.privator.android_sdk.exceptions

interface RecoverableComponent {

    fun hasFailedWithThrowable(throwable: Throwable): Boolean

    fun getFailureRecoveryStrategy(throwable: Throwable): RecoveryStrategy

    fun onPreRecovery(recoverStrategy: RecoveryStrategy, throwable: Throwable)
}
