package com.privator.android_sdk.call.ui

import com.privator.communication_center.live_pointer.model.PointerEvent

/**
 * Tag of the form "TorriVikView.<streamId>.<userAlias>", so each requester gets a separate
 * pointer on each stream.
 */
internal fun PointerEvent.getTorriVikTag() = "TorriVikView.$streamId.${requester.user.userAlias}"
