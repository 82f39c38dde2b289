/*
 * Represents one comment, with its text, author fields, like state and counters, and nests replies
 * of the same type through childList, so a thread forms a tree of any depth. Each field has a
 * plain getter and setter with no checks. No field has an initializer, so each starts at its Java
 * default: null, 0 or false.
 */
package com.meltabex.station01.entity;

import java.util.List;

public final class CommentBean extends BaseTitleData {
    /**
     * An int starting at 0, while created_at here is a String, unlike the int created_at in
     * BannerBean.
     */
    private int comments;
    private String content;
    private String created_at;
    private boolean expand;
    private String id;
    private String img;
    /**
     * Kept as a String rather than a boolean, so callers compare its text; here the accessors
     * follow the getIs_like/setIs_like form, unlike those in BannerBean.
     */
    private String is_like;
    private LikeBean likes;
    private String list_id;
    private int loading;
    private String member_id;
    /**
     * Holds a MemberUser object, separate from the member_id String; nothing in this class keeps
     * the two in agreement.
     */
    private MemberUser memberid;
    private String pid;

    /**
     * Null until setChildList is called. The stored list is the caller's own, so later edits to it
     * are visible through getChildList. Each child is itself a CommentBean and may hold its own
     * childList.
     */
    private List<CommentBean> childList;
    public final void setChildList(List<CommentBean> childList) {
        this.childList = childList;
    }
    public final List<CommentBean> getChildList() {
        return childList;
    }

    public final int getComments() {
        return comments;
    }
    public final void setComments(int comments) {
        this.comments = comments;
    }
    public final String getContent() {
        return this.content;
    }
    public final void setContent(String content) {
        this.content = content;
    }
    public final String getCreated_at() {
        return this.created_at;
    }
    public final void setCreated_at(String created_at) {
        this.created_at = created_at;
    }
    public final boolean getExpand() {
        return this.expand;
    }
    public final void setExpand(boolean expand) {
        this.expand = expand;
    }
    public final String getId() {
        return this.id;
    }
    public final void setId(String id) {
        this.id = id;
    }
    public final String getImg() {
        return this.img;
    }
    public final void setImg(String img) {
        this.img = img;
    }
    public final String getIs_like() {
        return this.is_like;
    }
    public final void setIs_like(String is_like) {
        this.is_like = is_like;
    }
    public final LikeBean getLikes() {
        return this.likes;
    }
    public final void setLikes(LikeBean likeBean) {
        this.likes = likeBean;
    }
    public final String getList_id() {
        return this.list_id;
    }
    public final void setList_id(String list_id) {
        this.list_id = list_id;
    }
    public final int getLoading() {
        return this.loading;
    }
    public final void setLoading(int loading) {
        this.loading = loading;
    }
    public final String getMember_id() {
        return this.member_id;
    }
    public final void setMember_id(String member_id) {
        this.member_id = member_id;
    }
    public final MemberUser getMemberid() {
        return this.memberid;
    }
    public final void setMemberid(MemberUser memberUser) {
        this.memberid = memberUser;
    }
    public final String getPid() {
        return this.pid;
    }
    public final void setPid(String pid) {
        this.pid = pid;
    }
}
