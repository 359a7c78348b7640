/*
 * Wraps an integer key code; equality compares codeValue.
 */
package com.privator.android_sdk.utils

data class KeyCode(val codeValue: Int)
