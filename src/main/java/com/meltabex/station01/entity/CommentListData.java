/*
 * Extends BaseResData with a list of CommentBean items, each of which may carry its own nested
 * child comments.
 */
package com.meltabex.station01.entity;

import java.util.List;

public final class CommentListData extends BaseResData {

    private List<CommentBean> data;

    public final List<CommentBean> getData() {
        return data;
    }

    public final void setData(List<CommentBean> data) {
        this.data = data;
    }
}
