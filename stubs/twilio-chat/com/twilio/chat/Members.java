/*
 * Stand-in for the Twilio Programmable Chat client (com.twilio.chat, not served): a channel's members.
 */
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Members {
    private final Channel channel;

    Members(Channel channel) {
        this.channel = channel;
    }

    public List<Member> getMembersList() {
        List<Member> list = new ArrayList<>();
        for (String identity : ChatService.members(channel.data)) list.add(new Member(channel, identity));
        return list;
    }
}
