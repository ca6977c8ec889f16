package com.ctc.apps.data;

/**
 * One stored message. getConversations() returns one per conversation (its newest message);
 * getMessages() returns every message of one conversation.
 */
public class Conversation {
    private final String address;
    private final int addressType;
    private final String body;
    private final long time;
    private final int type;
    private String name;

    /** type: 1 received, 2 sent, 3 draft. time in milliseconds. name starts as the address. */
    public Conversation(String address, int addressType, String body, long time, int type) {
        this.address = address;
        this.addressType = addressType;
        this.body = body;
        this.time = time;
        this.type = type;
        this.name = address;
    }

    public String getAddress() {
        return address;
    }

    public int getAddressType() {
        return addressType;
    }

    public String getBody() {
        return body;
    }

    public long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
