package com.meltabex.station01.entity.group;

import android.text.TextUtils;

import com.meltabex.station01.db.GroupDetailsBean;
import com.meltabex.station01.entity.BaseResData;
import com.meltabex.station01.entity.msg.MsgBean;
import com.meltabex.station01.entity.user.ExtUserBean;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * 群信息 - data
 */
public class GroupInfoData extends BaseResData {

    private GroupInfoBean data;

    public GroupInfoBean getData() {
        return data;
    }

    public void setData(GroupInfoBean data) {
        this.data = data;
    }

    /**
     * The notice is held twice, as raw text and as a MsgBean, and setNotices is what keeps the two
     * in step.
     */
    public static class GroupInfoBean {

        private GroupDetailsBean group;

        private String notices;
        private int total;
        private String manager_uid;
        private boolean is_owner;
        private List<ExtUserBean> members;
        private List<String> supervise_uid;
        private MsgBean noticeBean;

        public GroupDetailsBean getGroup() {
            return group;
        }

        public String getManager_uid() {
            return manager_uid;
        }

        public List<ExtUserBean> getMembers() {
            return members;
        }

        public MsgBean getNoticeBean() {
            return noticeBean;
        }

        public String getNotices() {
            return notices;
        }

        public List<String> getSupervise_uid() {
            return supervise_uid;
        }

        public int getTotal() {
            return total;
        }

        public boolean isIs_owner() {
            return is_owner;
        }

        public void setGroup(GroupDetailsBean group) {
            this.group = group;
        }

        public void setIs_owner(boolean is_owner) {
            this.is_owner = is_owner;
        }

        public void setManager_uid(String manager_uid) {
            this.manager_uid = manager_uid;
        }

        public void setMembers(List<ExtUserBean> members) {
            this.members = members;
        }

        /**
         * A later setNotices call with parseable, empty or "[]" text overwrites the value set here,
         * so the order of these two setters decides which notice wins.
         */
        public void setNoticeBean(MsgBean noticeBean) {
            this.noticeBean = noticeBean;
        }

        public void setNotices(String notices) {
            this.notices = notices;
            // A failure during parsing is swallowed, so the raw notices string is still stored and
            // noticeBean keeps whatever value it had before; empty text or "[]" clears it.
            try {
                // the notice text is a JSON message; parse it into noticeBean
                if (!TextUtils.isEmpty(notices) && !"[]".equals(notices)) {
                    noticeBean = JSON.parseObject(notices, MsgBean.class);
                } else {
                    noticeBean = null;
                }
            } catch (Exception ignored) {
            }
        }

        public void setSupervise_uid(List<String> supervise_uid) {
            this.supervise_uid = supervise_uid;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }
}
