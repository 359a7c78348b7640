package com.privator.android_sdk.snapshot.networking.models

/**
 * Represent the snapshot server command to notify upon request success
 *
 * @property streamId [String]
 * @property requestor [SnapshotRequestor]
 * @property snapshotUrl [String]
 * @property userUploadId [String]
 */
class SnapshotRequestFulfilled(
    val streamId: String,
    val requestor: SnapshotRequestor,
    val snapshotUrl: String,
    val userUploadId: String
)
