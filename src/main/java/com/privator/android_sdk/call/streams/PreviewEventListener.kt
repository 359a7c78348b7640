/*
 * Joins all the preview callbacks, plus PreviewStateListener, into one type.
 */
package com.privator.android_sdk.call.streams

interface PreviewEventListener : OnPreviewVisibilityListener, OnSingleTapListener, OnPreviewDismissedListener, OnSwapRequestedListener, OnPublisherRemovedListener, PreviewStateListener
