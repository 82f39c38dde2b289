/*
 * Keeps one list, data, that the adapter draws and reload refills in place. reload reads every
 * stored recent-chat row, skips rows without a bean, sorts them and notifies the adapter. onResume
 * and the bus handlers end in reload, except the ClearChatEvent handler, which does not reload
 * itself; the list refreshes on a later "clearMsg" AddFriendEvent. Handlers run on the main
 * thread, and the bus registration made in initEvent is dropped in onDestroyView.
 */
package com.meltabex.station01.module.chat

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.recent.bindItem
import app.recent.showMoreDialog
import app.station.base.BaseFragment
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseListAdapter
import com.meltabex.station01.R
import com.meltabex.station01.core.App
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.db.clearChatByDuration
import com.meltabex.station01.entity.msg.RecentChatBean
import com.meltabex.station01.event.AddFriendEvent
import com.meltabex.station01.event.ChatRefreshEvent
import com.meltabex.station01.event.ChatSettingEvent
import com.meltabex.station01.event.ClearChatEvent
import com.meltabex.station01.event.RecentChatEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

/**
 * The recent chats tab: DbDao's recent-chat rows (pinned first, then newest), each bound by
 * [bindItem]; a tap opens the chat, "+" the more menu. Read again on RecentChatEvent,
 * ChatRefreshEvent, a cleared chat and when the screen comes back. A private chat's do-not-disturb
 * and pin set on its details screen (ChatSettingEvent 8, 9) are stored here.
 */
class RecentContactFrag : BaseFragment() {
    private val data = RecentChatListFactory()
    private lateinit var adapter: BaseListAdapter<RecentChatBean, BannerViewHolder>

    override fun getLayoutId() = R.layout.frag_recent_contact

    override fun initRecyclerView() {
        adapter = object : BaseListAdapter<RecentChatBean, BannerViewHolder>(requireContext(), R.layout.item_recent_chat, data) {
            override fun convert(holder: BannerViewHolder, item: RecentChatBean) = bindItem(mContext, holder, item, false)
        }
        // position indexes data, the same list the adapter shows.
        adapter.setOnItemClickListener { _, position -> open(data[position]) }
        val list = mView!!.findViewById<RecyclerView>(R.id.rvRecent)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
    }

    override fun initListener() {
        mView!!.findViewById<android.view.View>(R.id.tvRecentMore).setOnClickListener { showMoreDialog(requireActivity()) }
    }

    override fun initEvent() {
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        reload()
    }

    /**
     * A "group" type opens the group chat with id and name; every other type opens a private chat.
     */
    private fun open(chat: RecentChatBean) {
        if (chat.type == "group") activity?.startActivity<TeamChatActivity>("gid" to chat.id, "name" to chat.name)
        else activity?.startActivity<P2PActivity>("uid" to chat.id)
    }

    private fun reload() {
        // No DbDao gives an empty list instead of failing.
        val rows = DbDao.getInstance(App.appContext)?.recentChatDao?.loadAll()?.mapNotNull { it.bean }.orEmpty()
        data.clear()
        // Higher is_top first, then newer timestamp. A pinned chat from yesterday sits above an
        // unpinned one from a minute ago, and pinned chats are ordered newest first.
        data.addAll(rows.sortedWith(compareByDescending<RecentChatBean> { it.is_top }.thenByDescending { it.timestamp }))
        adapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRecentChat(event: RecentChatEvent) = reload()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChatRefresh(event: ChatRefreshEvent) = reload()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChatSetting(event: ChatSettingEvent) {
        // Only private chats are keyed here ("friend" + id). Code 8 copies isDisturb; code 9 flips
        // isTop, 0 to 1 or 1 to 0; other codes change nothing but still reload.
        DbDao.getInstance(App.appContext)?.updateChatRelation("friend" + event.id) {
            when (event.code) {
                8 -> isDisturb = event.isDisturb
                9 -> isTop = 1 - isTop
            }
        }
        reload()
    }

    /** A chat's history cleared on its details screen: its row goes too (clearChatByDuration, which posts clearMsg). */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClearChat(event: ClearChatEvent) {
        val dao = DbDao.getInstance(App.appContext) ?: return
        // The row key is type + id; when no such row is stored, an empty list is passed.
        clearChatByDuration(listOfNotNull(dao.getRecentChat(event.type + event.id)).toMutableList(), dao)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChatChange(event: AddFriendEvent) {
        // Other AddFriendEvent types are ignored here.
        if (event.type == "clearMsg") reload()
    }

    override fun onDestroyView() {
        // Pairs with the register call in initEvent.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }
}
