/*
 * Shows the friend list grouped by first letter, with a side index and a badge for pending
 * applications. onResume fetches friends through loadFriends, sorts them by letter and display
 * name, and refreshes the adapter. The item decoration and scrollTo derive groups from the same
 * letter function over the same list, so they stay aligned with the sort. The badge count lives in
 * SpUtil storage and is reread on resume and on each ApplyCountEvent. adapter and list are
 * lateinit, so initRecyclerView must run before onResume's callback or a SideBar touch uses them.
 */
package com.meltabex.station01.module.contact

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.station.base.BaseFragment
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseListAdapter
import app.upload.ResultCallback
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.meltabex.station01.R
import com.meltabex.station01.core.App
import com.meltabex.station01.db.UserTable
import com.meltabex.station01.entity.user.FriendsRequestData
import com.meltabex.station01.event.ApplyCountEvent
import com.meltabex.station01.module.chat.newFriends.NewFriendsActivity
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.util.ImageUrls
import com.meltabex.station01.utils.SpUtil
import com.meltabex.station01.widget.SideBar
import common.app.main.decoration.GroupItemDecoration
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

/**
 * The contacts tab: the user's friends ([loadFriends]) under their first letter (A–Z, else "#"),
 * with the SideBar index scrolling to a letter; the ways to search friends and groups, new friends and the
 * friend applications (badge: SpUtil "applyFriendCount" + uid, refreshed on ApplyCountEvent). A
 * friend opens UserDetailsActivity.
 */
class ContactFrag : BaseFragment() {
    /**
     * Sorted friends; the adapter, the decoration and scrollTo all index into this list by
     * position.
     */
    private val friends = ArrayList<UserTable>()
    private lateinit var adapter: BaseListAdapter<UserTable, BannerViewHolder>
    private lateinit var list: RecyclerView

    override fun getLayoutId() = R.layout.frag_contact

    /**
     * Display name: a non-empty remark, else the name, else the uid.
     */
    private fun UserTable.shown() = remark.takeUnless { it.isNullOrEmpty() } ?: name ?: uid

    /**
     * First character of the display name, uppercased; anything that is not a single A–Z letter
     * goes to "#". "zoe" gives "Z", while "张三" and "9ball" give "#", and "ß" uppercases to "SS",
     * whose length 2 also gives "#".
     */
    private fun letter(user: UserTable) = user.shown().take(1).uppercase().takeIf { it.length == 1 && it[0] in 'A'..'Z' } ?: "#"

    override fun initRecyclerView() {
        adapter = object : BaseListAdapter<UserTable, BannerViewHolder>(requireContext(), R.layout.item_contact, friends) {
            override fun convert(holder: BannerViewHolder, item: UserTable) {
                holder.getTextView(R.id.tvContactName).text = item.shown()
                Glide.with(mContext).load(ImageUrls.fullUrl(item.avatar))
                    .apply(RequestOptions().placeholder(R.drawable.default_man_head)).into(holder.getImageView(R.id.ivContactAvatar))
            }
        }
        // The position indexes friends directly, so it relies on the adapter showing that same
        // list.
        adapter.setOnItemClickListener { _, position -> activity?.startActivity<UserDetailsActivity>("uid" to friends[position].uid) }
        list = mView!!.findViewById(R.id.rvContact)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        list.addItemDecoration(object : GroupItemDecoration(requireContext()) {
            // A group name per position; because friends are sorted by letter, equal names are
            // adjacent and form one group. A position out of range gives null.
            override fun getGroupName(position: Int) = friends.getOrNull(position)?.let { letter(it) }
        })
    }

    override fun initListener() {
        val root = mView!!
        root.findViewById<View>(R.id.tvContactSearchFriend).setOnClickListener { activity?.startActivity<SearchFriendActivity>() }
        root.findViewById<View>(R.id.tvContactSearchGroup).setOnClickListener { activity?.startActivity<SearchGroupActivity>() }
        root.findViewById<View>(R.id.tvContactNewFriends).setOnClickListener { activity?.startActivity<NewFriendsActivity>() }
        root.findViewById<View>(R.id.llContactNotify).setOnClickListener { activity?.startActivity<NewNotifyActivity>() }
        val sideBar = root.findViewById<SideBar>(R.id.sideBar)
        sideBar.setTextView(root.findViewById(R.id.tvContactLetter))
        sideBar.setOnTouchingLetterChangedListener(object : SideBar.OnTouchingLetterChangedListener {
            // The list jumps to the letter both while sliding and on release.
            override fun onLetterChanged(s: String) = scrollTo(s)
            override fun onTouchUp(s: String) = scrollTo(s)
        })
    }

    /**
     * Scrolls so the first friend under the letter sits at the top; a letter with no friends
     * leaves the list where it is.
     */
    private fun scrollTo(letter: String) {
        val position = friends.indexOfFirst { letter(it) == letter }
        if (position >= 0) (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
    }

    override fun initEvent() {
        EventBus.getDefault().register(this)
    }

    /**
     * Friends and the badge are reloaded on every resume, so changes made on other screens show on
     * return.
     */
    override fun onResume() {
        super.onResume()
        loadFriends(requireActivity()) { all ->
            friends.clear()
            // false sorts before true, so letter groups come first and "#" last; within a letter,
            // the order is by display name. "bob", "#x" and "amy" end as amy, bob, #x.
            friends.addAll(all.sortedWith(compareBy<UserTable>({ letter(it) == "#" }, { letter(it) }, { it.shown() })))
            adapter.notifyDataSetChanged()
        }
        // Called directly with null to redraw the badge from the stored count without an event.
        onApplyCount(null)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onApplyCount(event: ApplyCountEvent?) {
        // The key includes the user id, so each account keeps its own count.
        val count = SpUtil.getInt(context, "applyFriendCount" + App.userId, 0)
        // Does nothing once the view is gone.
        val badge = mView?.findViewById<TextView>(R.id.tvContactNotifyCount) ?: return
        badge.text = count.toString()
        badge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    override fun onDestroyView() {
        // Pairs with the register in initEvent; unregistering here stops events reaching a
        // fragment that has no view.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    companion object {
        /** The user's friends, as the backend's friend search with no keyword answers (the stored users are anyone met). */
        fun loadFriends(context: Context, done: (List<UserTable>) -> Unit) = OkClientHelper.post(context, "search_friend",
            FormBody.Builder().add("keyword", "").build(), FriendsRequestData::class.java, object : ResultCallback {
                // A null list becomes an empty one, which clears the shown friends. Each friend
                // becomes a fresh UserTable that is not stored.
                override fun onSuccess(result: Any?) = done((result as FriendsRequestData).data.orEmpty()
                    .map { UserTable().apply { uid = it.uid; name = it.nickname; remark = it.remark; avatar = it.avatar } })

                // On failure done is never called, so the previous list stays.
                override fun onFailure(result: Any?) {}
            })
    }
}
