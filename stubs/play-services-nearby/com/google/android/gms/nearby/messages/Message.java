/* Stand-in for Google Play services Nearby Messages (not served): called members only, answering as on a device without Play services. */
package com.google.android.gms.nearby.messages;

public class Message {
    public final byte[] content;

    public Message(byte[] content) {
        this.content = content;
    }
}
