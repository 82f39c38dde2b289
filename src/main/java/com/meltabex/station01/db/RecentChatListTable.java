package com.meltabex.station01.db;

import com.meltabex.station01.entity.msg.RecentChatBean;

import app.db.ObjectStringConverter;

/** One row of the recent-chat list (greenDAO entity): the chat's key ("friend"/"group" + id) and its summary. */
public class RecentChatListTable {
    private String listId;
    private RecentChatBean bean;

    public RecentChatListTable() {
    }

    public RecentChatListTable(String listId, RecentChatBean bean) {
        this.listId = listId;
        this.bean = bean;
    }

    public String getListId() {
        return listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public RecentChatBean getBean() {
        return bean;
    }

    public void setBean(RecentChatBean bean) {
        this.bean = bean;
    }

    /** Stores the summary as a string column. */
    public static class BeanConverter extends ObjectStringConverter<RecentChatBean> {
    }
}
