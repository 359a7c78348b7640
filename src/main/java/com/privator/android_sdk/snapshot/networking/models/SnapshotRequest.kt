package com.privator.android_sdk.snapshot.networking.models

/**
 * Represent the snapshot server command to request the snapshot upload
 *
 * @property streamId [String]
 * @property requestor [SnapshotRequestor]
 */
internal data class SnapshotRequest(val streamId: String, val requestor: SnapshotRequestor)
