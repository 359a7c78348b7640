package com.privator.android_sdk.snapshot.networking.models

/**
 * Represent the snapshot server command to notify upon availability of the requested stream
 *
 * @property streamId [String]
 * @property requestor [SnapshotRequestor]
 * @property supported [Boolean]
 * @property reason [SnapshotErrorNotSupportedReason]
 */
class SnapshotSupported(
    val streamId: String,
    val requestor: SnapshotRequestor,
    val supported: Boolean,
    val reason: SnapshotErrorNotSupportedReason?
)
