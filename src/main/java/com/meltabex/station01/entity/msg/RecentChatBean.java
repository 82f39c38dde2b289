/*
 * Plain holder for one recent-chat row with no logic: each instance field has a getter and setter,
 * and nothing checks or links values, so callers keep the last message, its time and unread_count
 * consistent themselves. Because the bean is Serializable, every instance field below is part of
 * its stored form, so renaming or retyping one can stop older stored rows from loading.
 */
package com.meltabex.station01.entity.msg;

import java.io.Serializable;

/**
 * The summary of one chat in the recent-chat list: the last message, its time, the unread count
 * and the chat's settings. Stored whole (serialized) as the bean of a RecentChatListTable row.
 */
public class RecentChatBean implements Serializable {
    /**
     * Java serialization compares this number with the one written into each stored bean; keeping
     * it at 1L lets earlier rows load after compatible changes, while changing it makes every
     * existing stored bean fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /** The other user's or the group's id; the chat's key is type + id. */
    private String id;
    /** "friend" or "group". */
    private String type;
    private String name;
    private String avatar;
    private String mid;
    private String content;
    private String content_type;
    private String sub_type;
    /**
     * An int, unlike BaseUserBean's long logout_timestamp; a millisecond time would overflow it,
     * so only values within int range can be kept.
     */
    private int timestamp;
    private int unread_count;
    /** True while the last message is a voice message not yet played. */
    private boolean readAudio;
    /** The sender shown before a group's last message. */
    private String fromUserName;
    private String draft;
    /**
     * Int flags; ChatSettingEvent carries do-not-disturb as isDisturb, with 1 for on and 0 for
     * off.
     */
    private int is_disturb;
    private int is_top;
    private boolean isRemind;
    private int isOnline;
    private int isLive;
    private String member_id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public String getSub_type() {
        return sub_type;
    }

    public void setSub_type(String sub_type) {
        this.sub_type = sub_type;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getUnread_count() {
        return unread_count;
    }

    public void setUnread_count(int unread_count) {
        this.unread_count = unread_count;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public int getIs_disturb() {
        return is_disturb;
    }

    public void setIs_disturb(int is_disturb) {
        this.is_disturb = is_disturb;
    }

    public int getIs_top() {
        return is_top;
    }

    public void setIs_top(int is_top) {
        this.is_top = is_top;
    }

    /**
     * Named with get rather than is, so bean tools see a property called isRemind, not remind.
     */
    public boolean getIsRemind() {
        return isRemind;
    }

    public void setIsRemind(boolean isRemind) {
        this.isRemind = isRemind;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    public int getIsLive() {
        return isLive;
    }

    public void setIsLive(int isLive) {
        this.isLive = isLive;
    }

    public String getMember_id() {
        return member_id;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    /**
     * Both isReadAudio and getReadAudio return the same field, so code following either boolean
     * getter convention finds it; setReadAudio is its only writer.
     */
    public boolean isReadAudio() {
        return readAudio;
    }

    public boolean getReadAudio() {
        return readAudio;
    }

    public void setReadAudio(boolean readAudio) {
        this.readAudio = readAudio;
    }
}
