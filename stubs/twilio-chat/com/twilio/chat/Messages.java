/*
 * Stand-in for the Twilio Programmable Chat client (com.twilio.chat, not served): a channel's messages as one
 * client reaches them: pages by index (oldest first), sending, and the client's user's read horizon.
 */
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Messages {
    private final Channel channel;

    Messages(Channel channel) {
        this.channel = channel;
    }

    /** Up to [count] messages from index [startIndex] on. */
    public void getMessagesAfter(long startIndex, int count, CallbackListener<List<Message>> callback) {
        answer(ChatService.messages(channel.data, m -> m.index >= startIndex, count, false), callback);
    }

    /** Up to [count] messages up to index [startIndex]. */
    public void getMessagesBefore(long startIndex, int count, CallbackListener<List<Message>> callback) {
        answer(ChatService.messages(channel.data, m -> m.index <= startIndex, count, true), callback);
    }

    public void getLastMessages(int count, CallbackListener<List<Message>> callback) {
        answer(ChatService.messages(channel.data, m -> true, count, true), callback);
    }

    public void sendMessage(Message.Options options, CallbackListener<Message> callback) {
        channel.client.post(() -> {
            if (!ChatService.isMember(channel.data, channel.client.identity))
                callback.onError(new ErrorInfo(403, "Not a member of " + channel.data.uniqueName));
            else callback.onSuccess(new Message(ChatService.addMessage(channel.data, channel.client.identity, options.body, options.attributes)));
        });
    }

    /** Marks the messages up to [index] read by the client's user; the callback gets how many stay unread. */
    public void advanceLastConsumedMessageIndexWithResult(long index, CallbackListener<Long> callback) {
        channel.client.post(() -> callback.onSuccess(ChatService.consume(channel.data, channel.client.identity, index)));
    }

    private void answer(List<ChatService.MessageData> page, CallbackListener<List<Message>> callback) {
        List<Message> messages = new ArrayList<>();
        for (ChatService.MessageData m : page) messages.add(new Message(m));
        channel.client.post(() -> callback.onSuccess(messages));
    }
}
