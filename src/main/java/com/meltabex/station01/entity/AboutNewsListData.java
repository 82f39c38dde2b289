/*
 * Extends BaseResData with a list of NewsBean items, stored and returned as the same reference.
 */
package com.meltabex.station01.entity;

import java.util.List;

public final class AboutNewsListData extends BaseResData {

    private List<NewsBean> data;

    public final List<NewsBean> getData() {
        return data;
    }
    public final void setData(List<NewsBean> data) {
        this.data = data;
    }
}
