package com.meltabex.station01.entity.socket;

/**
 * The payload of a chat-socket event about a user, a group or a message: a friend added or removed
 * (uid), a group message deleted (gid, mid), a read mark (uid = the chat's other user, mid).
 */
public class SocketEventBean {
    private String uid;
    private String gid;
    private String mid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }
}
