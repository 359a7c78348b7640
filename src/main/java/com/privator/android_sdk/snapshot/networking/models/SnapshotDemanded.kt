package com.privator.android_sdk.snapshot.networking.models

/**
 * Represent the snapshot client notification upon request acceptance
 *
 * @property streamId [String]
 * @property requestor [SnapshotRequestor]
 */
class SnapshotDemanded(val streamId: String, val requestor: SnapshotRequestor)
