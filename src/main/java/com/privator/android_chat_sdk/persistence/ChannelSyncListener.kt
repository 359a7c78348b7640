/*
 * Waits for one channel to reach a synchronization status, ALL by default, and then calls the
 * abstract hook once. After that it removes itself from the channel. Every other ChannelListener
 * event has an empty override, so a subclass only writes the hook.
 */
package com.privator.android_chat_sdk.persistence

import com.twilio.chat.Channel
import com.twilio.chat.ChannelListener
import com.twilio.chat.Member
import com.twilio.chat.Message

/**
 * Channel listener for each channel sync
 *
 * @property syncAt
 */
abstract class ChannelSyncListener(val syncAt: Channel.SynchronizationStatus = Channel.SynchronizationStatus.ALL) : ChannelListener {

    /**
     * On syncronization finished
     *
     * @param channel
     */
    abstract fun onSyncronizationFinished(channel: Channel)

    override fun onSynchronizationChanged(channel: Channel?) {
        // Each status change is checked again, and lower statuses are ignored until the target is
        // reached.
        if (channel == null || !channel.synchronizationStatus.isAtLeast(syncAt)) return
        onSyncronizationFinished(channel)
        // The listener is removed after the hook runs, so later status changes never call the hook
        // again.
        channel.removeListener(this)
    }

    override fun onMessageAdded(p0: Message?) {
    }

    override fun onMessageUpdated(p0: Message?, p1: Message.UpdateReason?) {
    }

    override fun onMessageDeleted(p0: Message?) {
    }

    override fun onMemberAdded(p0: Member?) {
    }

    override fun onMemberUpdated(p0: Member?, p1: Member.UpdateReason?) {
    }

    override fun onMemberDeleted(p0: Member?) {
    }

    override fun onTypingStarted(p0: Channel?, p1: Member?) {
    }

    override fun onTypingEnded(p0: Channel?, p1: Member?) {
    }

}
