package com.meltabex.station01.module.chat

import java.lang.ref.WeakReference

/** The group chat of the group [chatId] (extras "gid" and "name"). */
class TeamChatActivity : BaseChatActivity() {
    override val chatType = "group"

    override fun initExtra() {
        chatId = intent.getStringExtra("gid").orEmpty()
        instance = WeakReference(this)
    }

    override fun chatTitle() = intent.getStringExtra("name").orEmpty()

    override fun onDestroy() {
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
