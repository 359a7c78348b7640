/*
 * Stand-in for the Twilio Programmable Chat client (com.twilio.chat, not served): the channels a client reaches.
 */
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Channels {
    private final ChatClient client;

    Channels(ChatClient client) {
        this.client = client;
    }

    public void getChannel(String sid, CallbackListener<Channel> callback) {
        client.post(() -> {
            if (ChatService.channel(sid) == null) callback.onError(new ErrorInfo(50107, "Channel not found"));
            else callback.onSuccess(client.channel(sid));
        });
    }

    /** The channels the client's user is a member of. */
    public List<Channel> getSubscribedChannels() {
        List<Channel> list = new ArrayList<>();
        for (String sid : ChatService.channelsOf(client.identity)) list.add(client.channel(sid));
        return list;
    }
}
