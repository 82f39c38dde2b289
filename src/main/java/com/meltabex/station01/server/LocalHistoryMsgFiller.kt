package com.meltabex.station01.server

import com.meltabex.station01.db.DbDao
import com.meltabex.station01.db.UserTable
import com.meltabex.station01.entity.msg.MsgBean

internal class LocalHistoryMsgFiller(
    private val from: String,
    private val thread: SocketThread
) : (MsgBean) -> Unit {
    override fun invoke(msgBean: MsgBean) {
        msgBean.orientation = 0
        msgBean.msgStatus = 0
        msgBean.from = from

        // 用本地联系人的头像与备注（无备注时用名称）填充
        // With no database or no matching contact, this returns early: from and both statuses are
        // already set, but avatar and nickname stay unchanged.
        val bean: UserTable = DbDao.getInstance(thread.context!!)?.queryUser(from) ?: return
        msgBean.avatar = bean.avatar
        msgBean.nickname = bean.remark ?: bean.name
    }
}
