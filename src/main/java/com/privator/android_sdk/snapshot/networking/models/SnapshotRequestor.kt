/*
 * Identifies who asked for a snapshot; data-class equality compares only the alias.
 */
package com.privator.android_sdk.snapshot.networking.models

data class SnapshotRequestor(val alias: String)
