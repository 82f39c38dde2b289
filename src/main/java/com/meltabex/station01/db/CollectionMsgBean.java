/*
 * Holds one collected-message row for greenDAO: the whole MsgBean as a string column, with its
 * mid, type and text copied into their own columns so DbDao can filter on them.
 */
package com.meltabex.station01.db;

import com.meltabex.station01.entity.msg.MsgBean;

import app.db.ObjectStringConverter;

/** A collected (saved) message (greenDAO entity): the message whole, plus the columns it is filtered by. */
public class CollectionMsgBean {
    /**
     * Null for a new row; saveCollection reuses the row found by mid, so a message is collected
     * once.
     */
    private Long id;
    private String mid;
    private String content_type;
    private String content;
    /**
     * Seconds since the epoch at the moment of collecting (set by saveCollection), not the send
     * time; collections sort newest first by it.
     */
    private int timestamp;
    /**
     * Converted by BeanConverter; mid, content_type and content repeat its fields for queries.
     */
    private MsgBean bean;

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

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public MsgBean getBean() {
        return bean;
    }

    public void setBean(MsgBean bean) {
        this.bean = bean;
    }

    /** Stores the message as a string column. */
    public static class BeanConverter extends ObjectStringConverter<MsgBean> {
    }
}
