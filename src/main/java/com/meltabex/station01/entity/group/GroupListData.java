/*
 * Carries the search results as the same GroupDetailsBean rows the database uses, with code and
 * msg inherited. The list stays null until it is set.
 */
package com.meltabex.station01.entity.group;

import com.meltabex.station01.db.GroupDetailsBean;
import com.meltabex.station01.entity.BaseResData;

import java.util.List;

/** Reply of search_group: the groups found. */
public class GroupListData extends BaseResData {
    private List<GroupDetailsBean> data;

    public List<GroupDetailsBean> getData() {
        return data;
    }

    public void setData(List<GroupDetailsBean> data) {
        this.data = data;
    }
}
