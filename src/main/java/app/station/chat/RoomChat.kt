package app.station.chat

import android.content.Context
import android.text.Html
import com.meltabex.station01.core.App
import com.meltabex.station01.entity.msg.MsgBean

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
