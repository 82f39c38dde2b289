package com.meltabex.station01.entity;

import kotlin.Metadata;

/**
 * 轮播图
 */
@Metadata
public final class BannerBean {

    private String consultancy_id;
    public final String getConsultancy_id() {
        return this.consultancy_id;
    }
    public final void setConsultancy_id(String consultancy_id) {
        this.consultancy_id = consultancy_id;
    }

    private String content;
    public final String getContent() {
        return this.content;
    }
    public final void setContent(String content) {
        this.content = content;
    }

    /**
     * Unlike CommentBean.created_at, this is an int, so the two timestamp fields are not
     * interchangeable.
     */
    private int created_at;
    public final int getCreated_at() {
        return this.created_at;
    }
    public final void setCreated_at(int created_at) {
        this.created_at = created_at;
    }

    private String hot;
    public final String getHot() {
        return this.hot;
    }
    public final void setHot(String hot) {
        this.hot = hot;
    }

    private String id;
    public final String getId() {
        return this.id;
    }
    public final void setId(String id) {
        this.id = id;
    }

    private String img;
    public final String getImg() {
        return this.img;
    }
    public final void setImg(String img) {
        this.img = img;
    }

    /**
     * Kept as a String, not a boolean. Its accessors are named is_like() and set_like(), not
     * getIs_like/setIs_like, so code that pairs getX/setX will not match them.
     * fastjson reads the key "is_like" into set_like only because the class carries @Metadata
     * (it then takes it for a Kotlin class); without it, set_like would take the key "like".
     */
    private String is_like;
    public final String is_like() {
        return this.is_like;
    }
    public final void set_like(String is_like) {
        this.is_like = is_like;
    }

    private String member_id;
    public final String getMember_id() {
        return this.member_id;
    }
    public final void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    private String title;
    public final String getTitle() {
        return this.title;
    }
    public final void setTitle(String title) {
        this.title = title;
    }
}
