package com.meltabex.station01.db;

/** A user this user has chatted with or befriended (greenDAO entity), keyed by uid. */
public class UserTable {
    private String uid;
    /** The user's own nickname. */
    private String name;
    /** The name this user gave them. */
    private String remark;
    private String avatar;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /** The nickname, under the name some screens read it by. */
    public String getOriginalName() {
        return name;
    }
}
