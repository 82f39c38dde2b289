/*
 * Extends BaseResData with a list of BannerBean entries; the setter stores the caller's list as
 * given.
 */
package com.meltabex.station01.entity;

import java.util.List;

public final class BannerData extends BaseResData {


    private List<BannerBean> data;

    public final List<BannerBean> getData() {
        return data;
    }

    public final void setData(List<BannerBean> data) {
        this.data = data;
    }
}
