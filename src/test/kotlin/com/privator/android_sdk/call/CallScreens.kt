package com.privator.android_sdk.call

import android.view.View
import android.view.ViewGroup
import com.privator.android_sdk.R
import com.privator.core_av.room.Room
import com.privator.sdk_design.buttons.PrivatorActionButton

// Helpers of the call screen's tests.

/** The media room ann publishes in. */
fun annRoom() = Room.Registry.rooms.firstOrNull { room -> room.publishers.any { it.user.userAlias == "ann" } }

/** The button of the call's action sheet labelled [label]. */
fun PrivatorCallActivity.action(label: Int): View =
        findViewById<ViewGroup>(R.id.call_actions_sheet).allViews().filterIsInstance<PrivatorActionButton>().first { it.label == getString(label) }

fun View.allViews(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).allViews() } } ?: emptySequence())
