package com.meltabex.station01.entity.user

import com.meltabex.station01.entity.BaseResData

/** Reply of get_forbidden_users: data.list, the group's muted members. */
class ForbiddenListData : BaseResData() {
    var data: Data? = null

    class Data {
        var list: List<ExtUserBean> = emptyList()
    }
}
