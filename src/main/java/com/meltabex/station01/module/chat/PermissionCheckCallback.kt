/*
 * Handles a permission check result for one message: it first shows the content of the chat
 * screen's TransLayout again, then passes the bean and result code to
 * MsgPermissionHelper.handlePermissionResult.
 */
package com.meltabex.station01.module.chat

import com.meltabex.station01.R.id as Ids
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.entity.msg.MsgBean

internal class PermissionCheckCallback(
    private val activity: TeamChatActivity,
    private val helper: MsgPermissionHelper,
    private val bean: MsgBean
) : (Int) -> Unit {
    override fun invoke(code: Int) {
        activity.findViewById<TransLayout>(Ids.transLayout).showContent()
        helper.handlePermissionResult(bean, code)
    }
}
