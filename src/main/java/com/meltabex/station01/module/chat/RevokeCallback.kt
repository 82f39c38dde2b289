/*
 * Applies the server's reply to a request to revoke one message. The reply arrives through
 * onFailure; a 200 code rewrites the message in place as a notice, and any other code is shown to
 * the user.
 */
package com.meltabex.station01.module.chat

import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.msg.MsgBean
import app.upload.ResultCallback

class RevokeCallback(private val bean: MsgBean,private val activity: P2PActivity) :
    ResultCallback {
    override fun onSuccess(o: Any?) {}
    override fun onFailure(o: Any?) {
        val data = o as BaseResData
        if (data.code == 200) {
            bean.content_type = "notice"
            bean.sub_type = "notice"
            bean.content = "此消息已撤回"
            activity.adapter.notifyDataSetChanged()
        } else {
            activity.showMessage(data.msg)
        }
    }
}
