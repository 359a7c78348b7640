package com.privator.android_sdk.snapshot.networking.models

/**
 * Represent the snapshot client request
 *
 * @property streamId [String]
 */
class SnapshotDemand(val streamId: String)
