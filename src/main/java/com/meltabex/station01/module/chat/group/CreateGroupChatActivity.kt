/*
 * Lists friends once ContactFrag.loadFriends calls back; friends and the ListView's rows share
 * indexes, so checked positions map back to uids. create posts the chosen uids as a JSON array. A
 * reply with code 200 and a group stores it, opens TeamChatActivity and closes this screen, while
 * any other reply shows its msg.
 */
package com.meltabex.station01.module.chat.group

import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import app.upload.ResultCallback
import com.alibaba.fastjson.JSON
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.db.UserTable
import com.meltabex.station01.entity.group.GroupInfoData
import com.meltabex.station01.module.chat.TeamChatActivity
import com.meltabex.station01.module.contact.ContactFrag
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.upload.ResponseUtil
import okhttp3.FormBody
import org.jetbrains.anko.startActivity

/**
 * Starts a group chat: the user's friends (ContactFrag.loadFriends) checked in a list; "完成" asks
 * the backend for a group of the user and them (create_group {members "[uid,..]"}), stores the
 * group and opens its chat.
 */
class CreateGroupChatActivity : BaseAct() {

    override fun getLayoutId() = R.layout.activity_create_group_chat

    override fun initView() {
        // Empty until loadFriends answers; a tap on create before then finds nothing checked and
        // only toasts.
        val friends = ArrayList<UserTable>()
        val list = findViewById<ListView>(R.id.lvCreateGroupFriends)
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        ContactFrag.loadFriends(this) {
            friends.addAll(it)
            list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice,
                friends.map { if (it.remark.isNullOrEmpty()) it.name ?: it.uid else it.remark })
            // A friend whose uid equals the "uid" extra starts checked; without the extra none is.
            friends.forEachIndexed { i, f -> if (f.uid == intent.getStringExtra("uid")) list.setItemChecked(i, true) }
        }
        findViewById<View>(R.id.tvCreateGroupBack).setOnClickListener { finish() }
        findViewById<View>(R.id.tvCreateGroup).setOnClickListener {
            // With friends A, B, C and rows 1 and 2 checked, members is [B.uid, C.uid].
            val members = friends.filterIndexed { i, _ -> list.isItemChecked(i) }.map { it.uid }
            if (members.isEmpty()) showToast("请选择好友") else create(members)
        }
    }

    private fun create(members: List<String>) {
        // members goes as one form field holding a JSON array, e.g. ["u1","u2"].
        OkClientHelper.post(this, "create_group", FormBody.Builder().add("members", JSON.toJSONString(members)).build(),
            GroupInfoData::class.java, object : ResultCallback {
                override fun onSuccess(result: Any?) {
                    val reply = result as GroupInfoData
                    val group = reply.data?.group
                    if (reply.code != 200 || group == null) return showToast(reply.msg)
                    DbDao.getInstance(this@CreateGroupChatActivity)?.updateGroupDetails(group)
                    startActivity<TeamChatActivity>("gid" to group.gid, "name" to group.groupname)
                    // Finishing keeps back from the new chat from returning here.
                    finish()
                }

                // A failed request shows the message ResponseUtil.getMessage takes from it.
                override fun onFailure(result: Any?) = showToast(ResponseUtil.getMessage(result))
            })
    }
}
