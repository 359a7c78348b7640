/*
 * Stand-in for the Twilio Programmable Chat client (com.twilio.chat, not served): a user's membership of a
 * channel, with its read horizon read live from the ChatService.
 */
package com.twilio.chat;

public class Member {
    public enum UpdateReason { LAST_CONSUMED_MESSAGE_INDEX }

    private final Channel channel;
    private final String identity;

    Member(Channel channel, String identity) {
        this.channel = channel;
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    /** The index of the last message the member read, null before it read any. */
    public Long getLastConsumedMessageIndex() {
        return ChatService.lastConsumed(channel.data, identity);
    }

    /** Starts watching the member's user (its updates reach the client's listener) and hands it over. */
    public void getAndSubscribeUser(CallbackListener<User> callback) {
        channel.client.post(() -> callback.onSuccess(channel.client.getUsers().subscribe(identity)));
    }
}
