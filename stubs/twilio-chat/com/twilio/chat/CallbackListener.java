/*
 * Stand-in for the Twilio Programmable Chat client (com.twilio.chat, not served by any registry): the members the
 * chat SDK calls, backed by the in-process ChatService. This file: the answer to a request that yields a value.
 */
package com.twilio.chat;

public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(ErrorInfo errorInfo) {
    }
}
