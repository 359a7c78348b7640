/*
 * Carries an SDK client error message; it extends Throwable, so catch (e: Exception) does not
 * catch it.
 */
package com.privator.android_sdk.client

class PrivatorSDKClientException(message: String?) : Throwable(message)
