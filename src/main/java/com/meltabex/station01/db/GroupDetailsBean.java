package com.meltabex.station01.db;

/** A group as the server describes it (greenDAO entity), keyed by gid. */
public class GroupDetailsBean {
    private String gid;
    private String groupname;
    private String avatar;
    /** This user's name in the group. */
    private String user_remark;
    /** The mid of the group's newest notice. */
    private String nearbyNoticeMid;

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUser_remark() {
        return user_remark;
    }

    public void setUser_remark(String user_remark) {
        this.user_remark = user_remark;
    }

    public String getNearbyNoticeMid() {
        return nearbyNoticeMid;
    }

    public void setNearbyNoticeMid(String nearbyNoticeMid) {
        this.nearbyNoticeMid = nearbyNoticeMid;
    }
}
