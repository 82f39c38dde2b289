/*
 * Holds an id, a type, a list of users, a list of integers and a channel id, each read and written
 * through plain accessors.
 */
package com.meltabex.station01.entity;

import com.meltabex.station01.entity.user.ExtUserBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Agora数据
 */
public final class AgoraDataBean {

    private String id;

    /**
     * Starts as "friend", and setType rejects null with a NullPointerException, so getType never
     * returns null.
     */
    private String type = "friend";

    private List<? extends ExtUserBean> userList;
    /**
     * Returns the stored list through an unchecked cast, so it is the same object setUserList was
     * given, not a copy.
     */
    public final List<ExtUserBean> getUserList() {
        return (List<ExtUserBean>) userList;
    }
    public final void setUserList(List<? extends ExtUserBean> userList) {
        this.userList = userList;
    }
    public final String getId() {
        return id;
    }
    public final void setId(String id) {
        this.id = id;
    }
    public final String getType() {
        return type;
    }
    public final void setType(String type) {
        Objects.requireNonNull(type);
        this.type = type;
    }

    /**
     * Starts as an empty list and setJoinList rejects null, so getJoinList never returns null; it
     * returns the live list, so callers can add to it directly.
     */
    private ArrayList<Integer> joinList = new ArrayList<>();
    public final ArrayList<Integer> getJoinList() {
        return joinList;
    }
    public final void setJoinList(ArrayList<Integer> joinList) {
        Objects.requireNonNull(joinList);
        this.joinList = joinList;
    }

    /**
     * Starts as an empty string and setChannelId rejects null, so callers can read it without a
     * null check.
     */
    private String channelId = "";
    public final String getChannelId() {
        return channelId;
    }
    public final void setChannelId(String channelId) {
        Objects.requireNonNull(channelId);
        this.channelId = channelId;
    }
}
