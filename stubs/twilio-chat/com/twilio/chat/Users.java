/*
 * Stand-in for the Twilio Programmable Chat client (com.twilio.chat, not served): a client's own user and the
 * users it watches.
 */
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Users {
    private final ChatClient client;

    Users(ChatClient client) {
        this.client = client;
    }

    public User getMyUser() {
        return new User(client, client.identity);
    }

    public List<User> getSubscribedUsers() {
        List<User> users = new ArrayList<>();
        synchronized (client.subscribed) {
            for (String identity : client.subscribed) users.add(new User(client, identity));
        }
        return users;
    }

    User subscribe(String identity) {
        User user = new User(client, identity);
        if (client.subscribed.add(identity)) client.toListener(l -> l.onUserSubscribed(user));
        return user;
    }
}
