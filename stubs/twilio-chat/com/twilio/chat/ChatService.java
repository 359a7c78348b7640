/*
 * Stand-in for the Twilio chat service behind com.twilio.chat (not served by any registry): one in-process service
 * that every ChatClient of the process shares, as the hosted service is shared by the users' devices. It keeps the
 * users, the channels with their members, messages and read state, admits clients by the tokens it issued, and
 * tells each connected client of a member what changed. Requests and callbacks all run on the service's own thread.
 * The Privator server stand-in issues the tokens and creates the channels (issueToken, createChannel), and hears of
 * each message sent through the service's webhook (addWebhook).
 */
package com.twilio.chat;

import android.os.Handler;
import android.os.HandlerThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class ChatService {
    /** Typing ends when no new typing() comes within this time. */
    static final long TYPING_TIMEOUT_MS = 5000;

    /** A service webhook: told of each message sent, with its channel's unique name, author and members. */
    public interface Webhook {
        void onMessageSent(String uniqueName, String author, List<String> members);
    }

    static final class ChannelData {
        final String sid;
        final String uniqueName;
        /** Member identity to the index of the last message it consumed (null before the first). */
        final Map<String, Long> members = new LinkedHashMap<>();
        final List<MessageData> messages = new ArrayList<>();

        ChannelData(String sid, String uniqueName) {
            this.sid = sid;
            this.uniqueName = uniqueName;
        }
    }

    static final class MessageData {
        final String sid;
        final long index;
        final String author;
        final String body;
        final String attributes;
        final String dateCreated;

        MessageData(String sid, long index, String author, String body, String attributes, String dateCreated) {
            this.sid = sid;
            this.index = index;
            this.author = author;
            this.body = body;
            this.attributes = attributes;
            this.dateCreated = dateCreated;
        }
    }

    private static final Handler handler;
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, String> userAttributes = new HashMap<>();
    private static final Map<String, ChannelData> channels = new LinkedHashMap<>();
    private static final List<ChatClient> clients = new ArrayList<>();
    private static final Map<String, Object> typing = new HashMap<>();
    private static final List<Webhook> webhooks = new ArrayList<>();

    static {
        HandlerThread thread = new HandlerThread("chat-service");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    private ChatService() {
    }

    /** A token that admits a client of [identity]. */
    public static synchronized String issueToken(String identity) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, identity);
        return token;
    }

    /** Creates the channel [uniqueName] with [identities] as members, or finds it and adds the missing ones. */
    public static synchronized String createChannel(String uniqueName, List<String> identities) {
        ChannelData channel = null;
        for (ChannelData c : channels.values()) if (c.uniqueName.equals(uniqueName)) channel = c;
        if (channel == null) {
            channel = new ChannelData("CH" + UUID.randomUUID().toString().replace("-", ""), uniqueName);
            channels.put(channel.sid, channel);
        }
        for (String identity : identities) addMember(channel, identity);
        return channel.sid;
    }

    public static synchronized void addWebhook(Webhook webhook) {
        webhooks.add(webhook);
    }

    static Handler handler() {
        return handler;
    }

    static void post(Runnable task) {
        handler.post(task);
    }

    static synchronized String identityOf(String token) {
        return tokens.get(token);
    }

    static synchronized ChannelData channel(String sid) {
        return channels.get(sid);
    }

    static synchronized List<String> channelsOf(String identity) {
        List<String> sids = new ArrayList<>();
        for (ChannelData c : channels.values()) if (c.members.containsKey(identity)) sids.add(c.sid);
        return sids;
    }

    static synchronized List<String> members(ChannelData channel) {
        return new ArrayList<>(channel.members.keySet());
    }

    static synchronized boolean isMember(ChannelData channel, String identity) {
        return channel.members.containsKey(identity);
    }

    static synchronized Long lastConsumed(ChannelData channel, String identity) {
        return channel.members.get(identity);
    }

    static synchronized Long lastIndex(ChannelData channel) {
        return channel.messages.isEmpty() ? null : channel.messages.get(channel.messages.size() - 1).index;
    }

    /** Up to [count] messages (oldest first) that [match], the first ones or, with [last], the last ones. */
    static synchronized List<MessageData> messages(ChannelData channel, Predicate<MessageData> match, int count, boolean last) {
        List<MessageData> found = new ArrayList<>();
        for (MessageData m : channel.messages) if (match.test(m)) found.add(m);
        int size = Math.min(count, found.size());
        return new ArrayList<>(last ? found.subList(found.size() - size, found.size()) : found.subList(0, size));
    }

    static synchronized void attach(ChatClient client) {
        clients.add(client);
        reachabilityChanged(client.identity);
    }

    static synchronized void detach(ChatClient client) {
        if (clients.remove(client)) reachabilityChanged(client.identity);
    }

    static synchronized boolean isOnline(String identity) {
        for (ChatClient c : clients) if (c.identity.equals(identity) && c.isConnected()) return true;
        return false;
    }

    static synchronized void reachabilityChanged(String identity) {
        tellWatchers(identity, User.UpdateReason.REACHABILITY_ONLINE);
    }

    static synchronized String attributes(String identity) {
        String json = userAttributes.get(identity);
        return json == null ? "{}" : json;
    }

    static synchronized void setAttributes(String identity, String json) {
        userAttributes.put(identity, json);
        tellWatchers(identity, User.UpdateReason.ATTRIBUTES);
    }

    static synchronized void addMember(ChannelData channel, String identity) {
        if (!channels.containsKey(channel.sid) || channel.members.containsKey(identity)) return;
        channel.members.put(identity, null);
        tell(channel, null, client -> client.memberAdded(channel.sid, identity));
    }

    static synchronized MessageData addMessage(ChannelData channel, String author, String body, String attributes) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        MessageData message = new MessageData("IM" + UUID.randomUUID().toString().replace("-", ""),
                channel.messages.size(), author, body, attributes, iso.format(new Date()));
        channel.messages.add(message);
        tell(channel, null, client -> client.channel(channel.sid).messageAdded(message));
        for (Webhook webhook : webhooks) webhook.onMessageSent(channel.uniqueName, author, members(channel));
        return message;
    }

    /** Moves [identity]'s read horizon forward to [index] (at most the last message); gives what stays unread. */
    static synchronized long consume(ChannelData channel, String identity, long index) {
        Long last = channel.members.get(identity);
        long next = Math.min(index, channel.messages.size() - 1L);
        if (channel.members.containsKey(identity) && next >= 0 && (last == null || next > last)) {
            channel.members.put(identity, next);
            last = next;
            tell(channel, null, client -> client.channel(channel.sid).memberUpdated(identity));
        }
        return channel.messages.size() - 1L - (last == null ? -1L : last);
    }

    static synchronized void typing(ChannelData channel, String identity) {
        String key = channel.sid + "/" + identity;
        Object stamp = new Object();
        if (typing.put(key, stamp) == null) tell(channel, identity, client -> client.channel(channel.sid).typing(identity, true));
        handler.postDelayed(() -> typingEnded(channel, identity, key, stamp), TYPING_TIMEOUT_MS);
    }

    private static synchronized void typingEnded(ChannelData channel, String identity, String key, Object stamp) {
        if (typing.get(key) != stamp) return;
        typing.remove(key);
        tell(channel, identity, client -> client.channel(channel.sid).typing(identity, false));
    }

    static synchronized boolean destroy(ChannelData channel) {
        if (channels.remove(channel.sid) == null) return false;
        tell(channel, null, client -> client.channelDeleted(channel.sid));
        return true;
    }

    /** Runs [event] for every connected client of a member of [channel] but [except]. */
    private static void tell(ChannelData channel, String except, Consumer<ChatClient> event) {
        for (ChatClient client : clients)
            if (client.isConnected() && channel.members.containsKey(client.identity) && !client.identity.equals(except))
                client.post(() -> event.accept(client));
    }

    private static void tellWatchers(String identity, User.UpdateReason reason) {
        for (ChatClient client : clients)
            if (client.isConnected() && client.subscribed.contains(identity)) client.userUpdated(identity, reason);
    }
}
