package com.meltabex.station01.module.chat

import com.meltabex.station01.entity.user.ExtUserBean

/**
 * Creates the empty member list backing the data of [P2PDetailsActivity] and GroupDetailsActivity.
 */
internal val ExtUserListFactory: () -> ArrayList<ExtUserBean> = { ArrayList() }
