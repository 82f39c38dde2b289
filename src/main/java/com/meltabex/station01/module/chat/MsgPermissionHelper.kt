package com.meltabex.station01.module.chat

import com.meltabex.station01.core.App
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.server.SocketThread
import lib.station.app.model.MsgIdPair
import org.greenrobot.eventbus.EventBus

/**
 * Sends a group chat's message once the server says the user may speak there
 * (forbidden_status: 0); a muted user's message stays unsent (state 2) with a notice.
 */
class MsgPermissionHelper(private val activity: TeamChatActivity) {
    private val quotes = HashMap<String, String?>()

    fun send(bean: MsgBean, quote: String?) {
        quotes[bean.mid] = quote
        activity.transLayout.showLoading()
        activity.queryForbiddenState(activity.chatId, App.userId, PermissionCheckCallback(activity, this, bean))
    }

    fun handlePermissionResult(bean: MsgBean, code: Int) {
        val quote = quotes.remove(bean.mid)
        if (code == 0) {
            SocketThread.getInstance().sendMsg(bean, quote)
            return
        }
        bean.msgStatus = 2
        DbDao.getInstance(activity)?.updateMsg(bean)
        EventBus.getDefault().post(MsgIdPair(msgId = bean.mid, status = 2, title = bean.to))
        activity.showToast("你已被禁言")
    }
}
