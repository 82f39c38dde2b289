package com.meltabex.station01.entity.user

import com.meltabex.station01.entity.BaseResData

/** A list of users: search, search_friend, apply_list_group. */
class FriendsRequestData : BaseResData() {
    var data: List<ExtUserBean>? = null
}
