/*
 * Getters and setters only, with no checks. ExtUserBean extends this class, so these fields serve
 * both list rows and full backend profiles, and changing one here changes both.
 */
package com.meltabex.station01.entity.user;

/** A user as lists show them (greenDAO entity), keyed by uid; logout_timestamp is in seconds. */
public class BaseUserBean {
    private String uid;
    private String nickname;
    private String avatar;
    private String remark;
    /** "online" or not. */
    private String state;
    /**
     * A long that stays 0 until set, unlike the int timestamp of RecentChatBean.
     */
    private long logout_timestamp;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getLogout_timestamp() {
        return logout_timestamp;
    }

    public void setLogout_timestamp(long logout_timestamp) {
        this.logout_timestamp = logout_timestamp;
    }
}
