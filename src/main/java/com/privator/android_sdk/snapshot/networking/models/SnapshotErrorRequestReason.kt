/*
 * Failure reasons carried by SnapshotRequestFailed notifications about snapshot requests.
 */
package com.privator.android_sdk.snapshot.networking.models

enum class SnapshotErrorRequestReason {
    GENERIC,
    CAPTURE_FAILED,
    UPLOAD_FAILED
}
