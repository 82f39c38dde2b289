package com.meltabex.station01.entity

import com.meltabex.station01.entity.user.ExtUserBean

/** A tag's detail (tag/detail): the users it holds. */
class SingleTagData : BaseResData() {
    var data: Data = Data()

    class Data {
        var users: List<ExtUserBean> = emptyList()
    }
}
