/*
 * Stand-in for the Twilio Programmable Chat client (com.twilio.chat, not served): a user as a client sees it,
 * read live from the ChatService (attributes, online while one of its clients is connected).
 */
package com.twilio.chat;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public enum UpdateReason { ATTRIBUTES, REACHABILITY_ONLINE }

    private final ChatClient client;
    private final String identity;

    User(ChatClient client, String identity) {
        this.client = client;
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    public boolean isOnline() {
        return ChatService.isOnline(identity);
    }

    public boolean isSubscribed() {
        return client.subscribed.contains(identity);
    }

    public JSONObject getAttributes() {
        try {
            return new JSONObject(ChatService.attributes(identity));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void setAttributes(JSONObject attributes, StatusListener listener) {
        String json = attributes.toString();
        client.post(() -> {
            ChatService.setAttributes(identity, json);
            listener.onSuccess();
        });
    }

    public void unsubscribe() {
        if (client.subscribed.remove(identity)) client.toListener(l -> l.onUserUnsubscribed(this));
    }
}
