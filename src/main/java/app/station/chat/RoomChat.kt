package app.station.chat

import android.content.Context
import android.text.Html
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.msg.MsgBean
import com.alibaba.fastjson.JSON
import com.meltabex.station01.entity.DeleteRoomMsgData
import com.meltabex.station01.event.DeleteMsgEvent
import com.meltabex.station01.event.RoomJoinEvent
import com.meltabex.station01.event.RoomMessageEvent
import com.meltabex.station01.server.SocketThread
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/** A room's notice as the marquee shows it: its HTML with links kept; null when the room has none. */
@Suppress("DEPRECATION", "UNUSED_PARAMETER")
fun formatNotice(context: Context, notice: String?): CharSequence? =
    if (notice.isNullOrBlank()) null else Html.fromHtml(notice)

/** Marks a room message from the room's anchor ([memberId], the sender id the anchor speaks under). */
fun markAnchor(bean: MsgBean, memberId: String?): MsgBean {
    bean.isAnchor = memberId != null && bean.from == memberId
    return bean
}

/** Marks the sender's roles from the room's lists of managers, service staff and assistants, and the user's own messages. */
fun markRoles(bean: MsgBean, managers: Array<String>?, services: Array<String>?, assistants: Array<String>?): MsgBean {
    bean.isManager = managers?.contains(bean.from) == true
    bean.isCustomServer = services?.contains(bean.from) == true
    bean.isAssistant = assistants?.contains(bean.from) == true
    bean.isSelf = App.userId != null && bean.from == App.userId
    return bean
}

/**
 * The live rooms on the chat socket: its frames "room_msg" (a MsgBean) and "room_del" (a
 * DeleteRoomMsgData) go out as RoomMessageEvent / DeleteMsgEvent; a RoomJoinEvent binds (flag 0) or
 * unbinds (1) its topics "room-<id>". Set up by the first room chat ([attach]).
 */
object RoomSocket {
    init {
        val socket = SocketThread.getInstance()
        socket.handlers["room_msg"] = { EventBus.getDefault().post(RoomMessageEvent(JSON.parseObject(it, MsgBean::class.java))) }
        socket.handlers["room_del"] = { EventBus.getDefault().post(DeleteMsgEvent(JSON.parseObject(it, DeleteRoomMsgData::class.java))) }
        EventBus.getDefault().register(this)
    }

    fun attach() = Unit

    @Subscribe
    fun onRoom(event: RoomJoinEvent) = event.topics.forEach {
        if (event.flag == 0) SocketThread.getInstance().bind(it) else SocketThread.getInstance().unbind(it)
    }
}
