/*
 * Reasons a SnapshotSupported notification can carry when a stream is not supported.
 */
package com.privator.android_sdk.snapshot.networking.models

enum class SnapshotErrorNotSupportedReason {
    NOT_IMPLEMENTED,
    NO_VIDEO,
    MUTED_VIDEO
}
