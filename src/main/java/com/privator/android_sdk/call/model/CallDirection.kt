/*
 * Names the two directions a call can have: outgoing or incoming.
 */
package com.privator.android_sdk.call.model

enum class CallDirection {
    OUTGOING,
    INCOMING
}
