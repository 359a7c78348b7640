package com.privator.android_sdk.snapshot.networking.models

/**
 * Represent the snapshot server command to notify upon request failure
 *
 * @property streamId [String]
 * @property requestor [SnapshotRequestor]
 * @property reason [SnapshotErrorRequestReason]
 */
class SnapshotRequestFailed(
    val streamId: String,
    val requestor: SnapshotRequestor,
    val reason: SnapshotErrorRequestReason
)
