package com.meltabex.station01.entity.msg;

import com.meltabex.station01.entity.BaseResData;

import java.util.List;

/**
 * Reply of get_off_line_msg: what reached the user while the chat socket was away, each list
 * handed out once (MsgExt.fetchOfflineMsg applies it).
 */
public class OffLineData extends BaseResData {
    private OffLineBean data;

    public OffLineBean getData() {
        return data;
    }

    public void setData(OffLineBean data) {
        this.data = data;
    }

    /** Messages, friend applications, read marks (the user's own, from another device), revokes, group message deletions and a pending PC login. */
    public static class OffLineBean {
        private PcLoginCacheData pc_login;
        private List<ApplyBean> apply;
        private List<ReadBean> read;
        private List<RevokeBean> revoke;
        private List<MsgBean> msg;
        private List<GroupDelBean> group_del_msg;

        public PcLoginCacheData getPc_login() {
            return pc_login;
        }

        public void setPc_login(PcLoginCacheData pc_login) {
            this.pc_login = pc_login;
        }

        public List<ApplyBean> getApply() {
            return apply;
        }

        public void setApply(List<ApplyBean> apply) {
            this.apply = apply;
        }

        public List<ReadBean> getRead() {
            return read;
        }

        public void setRead(List<ReadBean> read) {
            this.read = read;
        }

        public List<RevokeBean> getRevoke() {
            return revoke;
        }

        public void setRevoke(List<RevokeBean> revoke) {
            this.revoke = revoke;
        }

        public List<MsgBean> getMsg() {
            return msg;
        }

        public void setMsg(List<MsgBean> msg) {
            this.msg = msg;
        }

        public List<GroupDelBean> getGroup_del_msg() {
            return group_del_msg;
        }

        public void setGroup_del_msg(List<GroupDelBean> group_del_msg) {
            this.group_del_msg = group_del_msg;
        }
    }

    /** A PC login waiting for this phone's confirmation: {@code date} in seconds, the login {@code code}. */
    public static class PcLoginCacheData {
        private long date;
        private String code;

        public long getDate() {
            return date;
        }

        public void setDate(long date) {
            this.date = date;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }

    /** A friend application from {@code uid}. */
    public static class ApplyBean {
        private String uid;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }
    }

    /** The chat with {@code from} was read up to the message {@code mid}. */
    public static class ReadBean {
        private String from;
        private String mid;

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getMid() {
            return mid;
        }

        public void setMid(String mid) {
            this.mid = mid;
        }
    }

    /** The message {@code mid} of a friend (sender {@code uid}) or group ({@code id}) chat was revoked; {@code key} is set on arrival. */
    public static class RevokeBean {
        private String mid;
        private String type;
        private String id;
        private String uid;
        private String key;

        public String getMid() {
            return mid;
        }

        public void setMid(String mid) {
            this.mid = mid;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }

    /** The message {@code mid} of the group {@code gid} was deleted. */
    public static class GroupDelBean {
        private String gid;
        private String mid;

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
}
