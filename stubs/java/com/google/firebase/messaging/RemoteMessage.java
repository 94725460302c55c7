package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for a push message: its sender, id and data.
 */
public class RemoteMessage {
    private final String from;
    private final String messageId;
    private final Map<String, String> data;

    public RemoteMessage(String from, String messageId, Map<String, String> data) {
        this.from = from;
        this.messageId = messageId;
        this.data = data;
    }

    public Map<String, String> getData() {
        // Gives null if built with null, whereas Firebase's getData never returns null.
        return data;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }
}
