/*
 * Holds one member's remark in one group as a plain mutable row. The gid and uid fields together
 * name the member, and none of the setters check their input.
 */
package com.meltabex.station01.db;

/** A member's name in one group (greenDAO entity). */
public class GroupUserTable {
    /**
     * A boxed Long, so an id that was never set reads as null rather than 0.
     */
    private Long id;
    private String gid;
    private String uid;
    private String remark;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
