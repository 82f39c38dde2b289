/*
 * Specialises BaseChatActivity for one-to-one chats: chatId is the "uid" extra (empty when
 * missing), the title is the stored nickname or the bare id, and call and details pass chatId on
 * with type "friend".
 */
package com.meltabex.station01.module.chat

import android.content.Intent
import com.meltabex.station01.db.DbDao

/** The private chat with the user [chatId] (extra "uid"). */
class P2PActivity : BaseChatActivity() {
    override val chatType = "friend"

    override fun initExtra() {
        chatId = intent.getStringExtra("uid").orEmpty()
    }

    override fun chatTitle() = DbDao.getInstance(this)?.getNickname(chatId) ?: chatId

    override fun call() {
        startActivity(Intent(this, VoiceCallActivity::class.java).putExtra("id", chatId).putExtra("type", chatType).putExtra("callStatus", 0))
    }

    override fun details() {
        startActivity(Intent(this, P2PDetailsActivity::class.java).putExtra("uid", chatId))
    }
}
