/*
 * Stand-in for the Twilio Programmable Chat client (com.twilio.chat, not served): a channel as one client sees it.
 * It is kept in step with the ChatService, so it is fully synchronized; each listener added is told so once.
 */
package com.twilio.chat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Channel {
    public enum ChannelStatus { JOINED, NOT_PARTICIPATING }

    public enum SynchronizationStatus {
        ALL, FAILED;

        public boolean isAtLeast(SynchronizationStatus status) {
            return this != FAILED && compareTo(status) >= 0;
        }
    }

    public enum UpdateReason { LAST_MESSAGE }

    final ChatClient client;
    final ChatService.ChannelData data;
    private final List<ChannelListener> listeners = new CopyOnWriteArrayList<>();
    private final Messages messages = new Messages(this);
    private final Members members = new Members(this);

    Channel(ChatClient client, ChatService.ChannelData data) {
        this.client = client;
        this.data = data;
    }

    public String getSid() {
        return data.sid;
    }

    public String getUniqueName() {
        return data.uniqueName;
    }

    public ChannelStatus getStatus() {
        return ChatService.isMember(data, client.identity) ? ChannelStatus.JOINED : ChannelStatus.NOT_PARTICIPATING;
    }

    /**
     * This stub always reports ALL, unlike the Twilio SDK, where a channel's status (an enum that
     * also has lower stages such as NONE and METADATA) rises as the channel synchronizes and can
     * still be below ALL when the channel is handed over.
     */
    public SynchronizationStatus getSynchronizationStatus() {
        return SynchronizationStatus.ALL;
    }

    public Long getLastMessageIndex() {
        return ChatService.lastIndex(data);
    }

    public Messages getMessages() {
        return messages;
    }

    public Members getMembers() {
        return members;
    }

    public void addListener(ChannelListener listener) {
        listeners.add(listener);
        client.post(() -> {
            if (listeners.contains(listener)) listener.onSynchronizationChanged(this);
        });
    }

    public void removeListener(ChannelListener listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    /** Tells the other members' clients that this client's user types (until it stops for a while). */
    public void typing() {
        client.post(() -> ChatService.typing(data, client.identity));
    }

    public void join(StatusListener listener) {
        client.post(() -> {
            ChatService.addMember(data, client.identity);
            listener.onSuccess();
        });
    }

    public void destroy(StatusListener listener) {
        client.post(() -> {
            if (ChatService.destroy(data)) listener.onSuccess();
            else listener.onError(new ErrorInfo(50107, "Channel not found"));
        });
    }

    @Override
    public String toString() {
        return "Channel(" + data.sid + ", " + data.uniqueName + ")";
    }

    void messageAdded(ChatService.MessageData data) {
        Message message = new Message(data);
        for (ChannelListener l : listeners) l.onMessageAdded(message);
        client.toListener(l -> l.onChannelUpdated(this, UpdateReason.LAST_MESSAGE));
    }

    void memberAdded(String identity) {
        for (ChannelListener l : listeners) l.onMemberAdded(new Member(this, identity));
    }

    void memberUpdated(String identity) {
        for (ChannelListener l : listeners) l.onMemberUpdated(new Member(this, identity), Member.UpdateReason.LAST_CONSUMED_MESSAGE_INDEX);
    }

    void typing(String identity, boolean started) {
        Member member = new Member(this, identity);
        for (ChannelListener l : listeners) {
            if (started) l.onTypingStarted(this, member);
            else l.onTypingEnded(this, member);
        }
    }
}
