/*
 * Refreshes each recent-chat entry from its stored messages. Entries with no messages are deleted.
 * The rest get their preview copied from messages[0] and their unread count capped at the message
 * count. A "clearMsg" event is then posted once for all entries.
 */
package com.meltabex.station01.db

import android.text.TextUtils
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.event.AddFriendEvent
import org.greenrobot.eventbus.EventBus

internal fun clearChatByDuration(list: MutableList<RecentChatListTable>, instance: DbDao) {
    // Uses the non-empty remark when from_name equals nickname; otherwise uses nickname.
    fun MsgBean.resolveName() = when {
        from_name == nickname -> from_name_remark.takeIf { !TextUtils.isEmpty(it) } ?: from_name
        else -> nickname
    }
    list.forEach { item ->
        val listId: String = item.listId
        val messages = instance.queryMsgList(listId, 0)
        if (messages.isNullOrEmpty()) {
            instance.recentChatDao.deleteInTx(item)
            return@forEach
        }
        item.bean?.let { bean ->
            if ((bean.content_type != messages[0].content_type ||
                    bean.content != messages[0].content) &&
                    messages[0].content_type != "notice") {
                bean.content_type = messages[0].content_type
                bean.content = messages[0].content
                bean.timestamp = messages[0].timestamp
                // Unread count can only shrink. For example, 5 messages with an unread count of 8
                // gives 5, while 5 messages with 3 unread keeps 3.
                bean.unread_count = messages.size.takeIf { it < bean.unread_count } ?: bean.unread_count
                if (bean.type == "group") bean.fromUserName = messages[0].resolveName()
                bean.readAudio = messages[0].content_type == "voice" && !messages[0].isVoicePlay
                instance.recentChatDao.update(item)
            } else if (bean.unread_count != messages.size) {
                bean.unread_count = messages.size.takeIf { it < bean.unread_count } ?: bean.unread_count
                instance.recentChatDao.update(item)
            }
        }
    }
    // Posted after the loop even when no entry changed.
    EventBus.getDefault().post(AddFriendEvent("clearMsg", null))
}
