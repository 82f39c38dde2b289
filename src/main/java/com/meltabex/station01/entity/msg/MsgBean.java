/*
 * Carries one message through parsing, storage and screens as a mutable bean with a getter and
 * setter per field; none of them check their input. Each boolean has a getIsX getter, except
 * checked, which has only isChecked, and fileExist, which has both forms. On a new bean the
 * numeric fields start at 0 and the booleans at false.
 */
package com.meltabex.station01.entity.msg;

import java.io.Serializable;

/**
 * A chat message: parsed from the server and the socket, stored in the local database (greenDAO
 * entity; the stored columns are listed in build/GreenDaoSchema.java), passed between screens as
 * an intent extra. Times are seconds. {@code key} is the chat the message belongs to: "friend" or
 * "group" followed by the other user's or the group's id.
 */
public class MsgBean implements Serializable {
    /**
     * Fixed at 1, so a copy serialized into an intent extra still reads back after compatible
     * field changes. Changing this number makes Java serialization reject copies written under the
     * old one.
     */
    private static final long serialVersionUID = 1L;

    /** Local row id, set when the message is stored. */
    private Long id;
    private String mid;
    /** "verify:" + millis for a message sent from here, echoed back by the server. */
    private String sendId;
    private String key;
    /** "friend" or "group". */
    private String type;
    private String from;
    private String from_name;
    private String from_avatar;
    private String from_name_remark;
    private String to;
    private String to_name;
    private String to_avatar;
    private String avatar;
    private String nickname;
    private String content;
    private String content_type;
    private String sub_type;
    private String remark;
    private String localAudioPath;
    private int timestamp;
    /** 0 sent, 1 sending, 2 failed. */
    private int msgStatus;
    /** 1: sent by this user. */
    private int orientation;
    private int verifyStatus;
    private boolean isRead;
    private boolean isVoicePlay;

    // Not stored: list state and the live room's sender roles.
    private boolean fileExist;
    /**
     * These fields are not transient, so Java serialization, as used for an intent extra, still
     * carries them. Only the database leaves them out, and a copy loaded from it starts with them
     * at false or null.
     */
    private boolean checked;
    private String groupname;
    private String roomId;
    private String platform;
    private String textColor;
    /**
     * The role flags are independent booleans, and nothing here makes them exclusive. One sender
     * can be marked both anchor and manager.
     */
    private boolean isAnchor;
    private boolean isManager;
    private boolean isCustomServer;
    private boolean isAssistant;
    private boolean isSelf;

    /**
     * Returns null until the row id is set. Assigning the result to a primitive long unboxes it
     * and throws NullPointerException.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getSendId() {
        return sendId;
    }

    public void setSendId(String sendId) {
        this.sendId = sendId;
    }

    public String getKey() {
        return key;
    }

    /**
     * Stored exactly as given: the setter neither builds nor checks the chat key. For type group
     * and group id 88, the caller must pass "group88" itself and keep it consistent with type.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFrom_name() {
        return from_name;
    }

    public void setFrom_name(String from_name) {
        this.from_name = from_name;
    }

    public String getFrom_avatar() {
        return from_avatar;
    }

    public void setFrom_avatar(String from_avatar) {
        this.from_avatar = from_avatar;
    }

    public String getFrom_name_remark() {
        return from_name_remark;
    }

    public void setFrom_name_remark(String from_name_remark) {
        this.from_name_remark = from_name_remark;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getTo_name() {
        return to_name;
    }

    public void setTo_name(String to_name) {
        this.to_name = to_name;
    }

    public String getTo_avatar() {
        return to_avatar;
    }

    public void setTo_avatar(String to_avatar) {
        this.to_avatar = to_avatar;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getLocalAudioPath() {
        return localAudioPath;
    }

    public void setLocalAudioPath(String localAudioPath) {
        this.localAudioPath = localAudioPath;
    }

    public int getTimestamp() {
        return timestamp;
    }

    /**
     * Seconds fit in an int here, but converting to milliseconds needs timestamp * 1000L. With int
     * math, 1700000000 * 1000 overflows and wraps to a wrong value.
     */
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    /**
     * Any int is accepted, not only 0, 1 or 2. A new bean starts at 0, so it reads as sent until a
     * caller sets 1 or 2.
     */
    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * A new bean starts at 0, so it is not treated as sent by this user until 1 is set.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getVerifyStatus() {
        return verifyStatus;
    }

    public void setVerifyStatus(int verifyStatus) {
        this.verifyStatus = verifyStatus;
    }

    /**
     * Named getIsRead rather than isRead, so together with setIsRead it forms the property isRead.
     * The same getIs pattern holds for isVoicePlay and the role flags.
     */
    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsVoicePlay() {
        return isVoicePlay;
    }

    public void setIsVoicePlay(boolean isVoicePlay) {
        this.isVoicePlay = isVoicePlay;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public boolean getIsAnchor() {
        return isAnchor;
    }

    public void setIsAnchor(boolean isAnchor) {
        this.isAnchor = isAnchor;
    }

    public boolean getIsManager() {
        return isManager;
    }

    public void setIsManager(boolean isManager) {
        this.isManager = isManager;
    }

    public boolean getIsCustomServer() {
        return isCustomServer;
    }

    public void setIsCustomServer(boolean isCustomServer) {
        this.isCustomServer = isCustomServer;
    }

    public boolean getIsAssistant() {
        return isAssistant;
    }

    public void setIsAssistant(boolean isAssistant) {
        this.isAssistant = isAssistant;
    }

    public boolean getIsSelf() {
        return isSelf;
    }

    public void setIsSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }

    public boolean isFileExist() {
        return fileExist;
    }

    /**
     * Returns the same field as isFileExist, so both names always agree and change together
     * through setFileExist.
     */
    public boolean getFileExist() {
        return fileExist;
    }

    public void setFileExist(boolean fileExist) {
        this.fileExist = fileExist;
    }

    /**
     * Only the is-form exists for checked; code that looks for a getChecked getter will not find
     * one.
     */
    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
