package com.meltabex.station01.entity.group

import com.meltabex.station01.db.GroupDetailsBean
import com.meltabex.station01.entity.BaseResData

/** Reply of search_group: the groups found. */
class GroupListData : BaseResData() {
    var data: List<GroupDetailsBean>? = null
}
