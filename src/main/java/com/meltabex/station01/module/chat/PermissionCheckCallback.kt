/*
 * Handles a permission check result for one message: it first calls c() on the chat screen's
 * TransLayout, then passes the bean and result code to MsgPermissionHelper.handlePermissionResult.
 */
package com.meltabex.station01.module.chat

import com.client.app.Ids
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.entity.msg.MsgBean

internal class PermissionCheckCallback(
    private val activity: TeamChatActivity,
    private val helper: MsgPermissionHelper,
    private val bean: MsgBean
) : (Int) -> Unit {
    override fun invoke(code: Int) {
        activity.findViewById<TransLayout>(Ids.transLayout).c()
        helper.handlePermissionResult(bean, code)
    }
}
