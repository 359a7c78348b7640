/*
 * Stand-in for the Twilio Programmable Chat client (com.twilio.chat, not served): a message of a channel, with its
 * index in the channel (0 for the first), author, body, JSON attributes and ISO-8601 UTC creation date.
 */
package com.twilio.chat;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    public enum Type { TEXT }

    public enum UpdateReason { BODY }

    public static class Options {
        String body = "";
        String attributes = "{}";

        public Options withBody(String body) {
            this.body = body;
            return this;
        }

        public Options withAttributes(JSONObject attributes) {
            this.attributes = attributes.toString();
            return this;
        }
    }

    private final ChatService.MessageData data;

    Message(ChatService.MessageData data) {
        this.data = data;
    }

    public static Options options() {
        return new Options();
    }

    public String getSid() {
        return data.sid;
    }

    public Type getType() {
        return Type.TEXT;
    }

    public String getDateCreated() {
        return data.dateCreated;
    }

    public long getMessageIndex() {
        return data.index;
    }

    public String getAuthor() {
        return data.author;
    }

    public String getMessageBody() {
        return data.body;
    }

    public JSONObject getAttributes() {
        try {
            return new JSONObject(data.attributes);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public boolean hasMedia() {
        return false;
    }
}
