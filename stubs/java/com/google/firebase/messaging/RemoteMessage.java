// A stand-in of Firebase's RemoteMessage (a received push message) for building and running under
// Robolectric; tests build one with its sender, data and sent time.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final long sentTime;

    public RemoteMessage(String from, Map<String, String> data, long sentTime) {
        this.from = from;
        this.data = data;
        this.sentTime = sentTime;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public long getSentTime() {
        return sentTime;
    }
}
