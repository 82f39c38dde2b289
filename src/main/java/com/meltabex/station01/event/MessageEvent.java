package com.meltabex.station01.event;

/** A collected message changed on another screen: type 0 = it was deleted, else its content is now [content]. */
public class MessageEvent {
    private final String mid;
    private final int type;
    private final String content;

    public MessageEvent(String mid, int type, String content) {
        this.mid = mid;
        this.type = type;
        this.content = content;
    }

    public String getMid() {
        return mid;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
