/*
 * Stand-in for the Twilio Programmable Chat client (com.twilio.chat, not served): a user's connection to the
 * in-process ChatService, made from a token the service issued. Like a device's client it follows connectivity:
 * without a network it is CONNECTING and hears nothing, and CONNECTED again once the network is back.
 */
package com.twilio.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class ChatClient {
    /**
     * This stub names only COMPLETED and reports it once, right after connecting, while the Twilio
     * SDK's status also has earlier stages and a failure value.
     */
    public enum SynchronizationStatus { COMPLETED }

    public enum ConnectionState { CONNECTING, CONNECTED, DISCONNECTED }

    public static class Properties {
        public static class Builder {
            /**
             * Properties carry no settings in this stub and create ignores them, while the Twilio
             * builder sets options such as the region.
             */
            public Properties createProperties() {
                return new Properties();
            }
        }
    }

    final String identity;
    /** Identities of the users this client watches. */
    final Set<String> subscribed = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Context context;
    private final Users users = new Users(this);
    private final Channels channels = new Channels(this);
    private final Map<String, Channel> views = new HashMap<>();
    private volatile ChatClientListener listener;
    private volatile ConnectionState state = ConnectionState.DISCONNECTED;

    private final BroadcastReceiver network = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            ConnectionState next = info != null && info.isConnected() ? ConnectionState.CONNECTED : ConnectionState.CONNECTING;
            if (next == state || state == ConnectionState.DISCONNECTED) return;
            state = next;
            ChatService.reachabilityChanged(identity);
            toListener(l -> l.onConnectionStateChange(next));
        }
    };

    private ChatClient(Context context, String identity) {
        this.context = context;
        this.identity = identity;
    }

    /** Connects a client of the user [token] was issued for; the callback gets it, or an error for an unknown token. */
    public static void create(Context context, String token, Properties properties, CallbackListener<ChatClient> callback) {
        Context app = context.getApplicationContext();
        ChatService.post(() -> {
            String identity = ChatService.identityOf(token);
            if (identity == null) {
                callback.onError(new ErrorInfo(401, "Invalid access token"));
                return;
            }
            ChatClient client = new ChatClient(app, identity);
            client.state = ConnectionState.CONNECTED;
            ChatService.attach(client);
            app.registerReceiver(client.network, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, ChatService.handler());
            // told after the callback, which sets the listener
            client.toListener(l -> l.onConnectionStateChange(ConnectionState.CONNECTED));
            client.toListener(l -> l.onClientSynchronization(SynchronizationStatus.COMPLETED));
            callback.onSuccess(client);
        });
    }

    public Users getUsers() {
        return users;
    }

    public String getMyIdentity() {
        return identity;
    }

    public Channels getChannels() {
        return channels;
    }

    public void setListener(ChatClientListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    public void shutdown() {
        if (state == ConnectionState.DISCONNECTED) return;
        state = ConnectionState.DISCONNECTED;
        listener = null;
        context.unregisterReceiver(network);
        ChatService.detach(this);
    }

    @Override
    public String toString() {
        return "ChatClient(" + identity + ", " + state + ")";
    }

    boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    /** Runs [task] on the service thread unless the client has shut down by then. */
    void post(Runnable task) {
        ChatService.post(() -> {
            if (state != ConnectionState.DISCONNECTED) task.run();
        });
    }

    void toListener(Consumer<ChatClientListener> event) {
        post(() -> {
            ChatClientListener l = listener;
            if (l != null) event.accept(l);
        });
    }

    Channel channel(String sid) {
        synchronized (views) {
            Channel channel = views.get(sid);
            if (channel == null) views.put(sid, channel = new Channel(this, ChatService.channel(sid)));
            return channel;
        }
    }

    void memberAdded(String sid, String member) {
        if (member.equals(identity)) toListener(l -> l.onChannelJoined(channel(sid)));
        else channel(sid).memberAdded(member);
    }

    void channelDeleted(String sid) {
        Channel channel = channel(sid);
        synchronized (views) {
            views.remove(sid);
        }
        toListener(l -> l.onChannelDeleted(channel));
    }

    void userUpdated(String user, User.UpdateReason reason) {
        toListener(l -> l.onUserUpdated(new User(this, user), reason));
    }
}
