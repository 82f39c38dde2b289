/*
 * Handles the server's reply to a request to revoke one message of a private or group chat
 * (revoke_msg). On code 200 it rewrites the message in place as a notice with a fixed revoked text,
 * stores the change through DbDao and refreshes the chat adapter. Any other code shows the server
 * message, and failures are ignored.
 */
package com.meltabex.station01.module.chat

import app.upload.ResultCallback
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.msg.MsgBean

class RevokeCallback(
    private val bean: MsgBean,
    private val activity: BaseChatActivity
) : ResultCallback {
    override fun onSuccess(result: Any?) {
        val data = result as BaseResData
        if (data.code == 200) {
            bean.content_type = "notice"
            bean.sub_type = "notice"
            bean.content = "此消息已撤回"
            // A null DbDao skips the database write, but the list is still refreshed with the
            // edited bean.
            DbDao.getInstance(activity.applicationContext)?.updateMsg(bean)
            activity.adapter.notifyDataSetChanged()
        } else {
            activity.showMessage(data.msg)
        }
    }

    override fun onFailure(result: Any?) {
    }
}
