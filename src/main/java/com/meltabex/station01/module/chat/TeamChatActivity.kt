/*
 * Specialises BaseChatActivity for a group. initExtra reads chatId and records this screen in a
 * weak reference that get() returns. initData adds a group_info request that sets adminBean,
 * stores the group and sets the title. deliver passes each outgoing message with its quote to
 * MsgPermissionHelper.
 */
package com.meltabex.station01.module.chat

import android.content.Intent
import android.widget.TextView
import app.upload.ResultCallback
import com.meltabex.station01.R
import com.meltabex.station01.core.App
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.AdminBean
import com.meltabex.station01.entity.group.GroupInfoData
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.chat.group.GroupDetailsActivity
import com.meltabex.station01.net.OkClientHelper
import java.lang.ref.WeakReference

/**
 * The group chat of the group [chatId] (extras "gid" and "name"): the group's details
 * (group_info/<gid>) give its name and whether the user is its owner or an admin; a message goes
 * out once the server says the user may speak (MsgPermissionHelper).
 */
class TeamChatActivity : BaseChatActivity() {
    override val chatType = "group"
    /**
     * Built with this screen at construction; it holds each message's quote until the permission
     * answer comes.
     */
    private val helper = MsgPermissionHelper(this)

    override fun initExtra() {
        chatId = intent.getStringExtra("gid").orEmpty()
        instance = WeakReference(this)
    }

    /**
     * The "name" extra wins, then the stored group name, else empty.
     */
    override fun chatTitle() = intent.getStringExtra("name") ?: DbDao.getInstance(this)?.getGroupDetails(chatId)?.groupname.orEmpty()

    override fun initData() {
        super.initData()
        OkClientHelper.get(this, "group_info/$chatId", GroupInfoData::class.java, object : ResultCallback {
            override fun onSuccess(result: Any?) {
                val info = (result as GroupInfoData).data ?: return
                // Owner, or the user's id found in supervise_uid.
                adminBean = AdminBean(info.isIs_owner || info.supervise_uid.orEmpty().contains(App.userId))
                info.group?.let {
                    DbDao.getInstance(this@TeamChatActivity)?.updateGroupDetails(it)
                    findViewById<TextView>(R.id.tvChatTitle).text = it.groupname
                }
                // Rows rebind so MsgText and MsgFile get the new adminBean.
                adapter.notifyDataSetChanged()
            }

            // A failure keeps the earlier adminBean and title.
            override fun onFailure(result: Any?) {}
        })
    }

    override fun deliver(bean: MsgBean, quote: String?) = helper.send(bean, quote)

    override fun call() {
        startActivity(Intent(this, VoiceCallActivity::class.java).putExtra("id", chatId).putExtra("type", chatType).putExtra("callStatus", 0))
    }

    override fun details() {
        startActivity(Intent(this, GroupDetailsActivity::class.java).putExtra("gid", chatId))
    }

    override fun onDestroy() {
        // Cleared only when it still points here; a newer group chat may already have replaced it.
        if (instance?.get() === this) instance = null
        super.onDestroy()
    }

    companion object {
        private var instance: WeakReference<TeamChatActivity>? = null

        /** The open group chat, if any. */
        @JvmStatic
        fun get(): TeamChatActivity? = instance?.get()
    }
}
