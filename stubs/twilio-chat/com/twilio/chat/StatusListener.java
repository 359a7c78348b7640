/*
 * Stand-in for the Twilio Programmable Chat client (com.twilio.chat, not served): the answer to a request that
 * yields no value.
 */
package com.twilio.chat;

public abstract class StatusListener {
    public abstract void onSuccess();

    public void onError(ErrorInfo errorInfo) {
    }
}
