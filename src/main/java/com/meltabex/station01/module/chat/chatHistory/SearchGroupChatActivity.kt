/*
 * Reads the members who wrote in one group from local history, once, when the screen is built.
 * initView forms the chat key "group" + gid, fills mData from DbDao.getChatMembers and binds
 * avatar and name per row. A tap passes that key and the member's from id on.
 */
package com.meltabex.station01.module.chat.chatHistory

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.util.ImageUrls
import org.jetbrains.anko.startActivity
import com.meltabex.station01.R.drawable as Drawables
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes

/**
 * The group's history by member: everyone who wrote in the group "gid" (local history); a tap lists
 * that member's messages there (SearchChatByMemberActivity, "key" = the group's chat key).
 */
class SearchGroupChatActivity : BaseAct() {
    /**
     * Filled only in initView; the adapter reads this same list.
     */
    private val mData = ArrayList<MsgBean>()

    override fun getLayoutId(): Int = LayoutRes.activity_search_list

    override fun initView() {
        findViewById<TextView>(Ids.tv_title).text = "按群成员查找"
        findViewById<SwipeRefreshLayout>(Ids.swipe_refresh).isEnabled = false
        findViewById<RelativeLayout>(Ids.rl_back).setOnClickListener { finish() }
        // Without "gid" the screen finishes and initView returns before anything else is set up.
        val key = "group" + (intent.getStringExtra("gid") ?: return finish())
        // A missing DbDao or result leaves mData empty.
        DbDao.getInstance(this)?.getChatMembers(key)?.let { mData.addAll(it) }
        val adapter = object : BaseItemAdapter<MsgBean>(this, LayoutRes.item_member_msg, mData) {
            override fun convert(holder: BannerViewHolder, bean: MsgBean) {
                // from_avatar first, then avatar; the default avatar shows while loading.
                Glide.with(this@SearchGroupChatActivity).load(ImageUrls.resolve(bean.from_avatar ?: bean.avatar))
                    .apply(RequestOptions.placeholderOf(Drawables.default_avatar)).into(holder.getImageView(Ids.iv_avatar))
                // A non-empty from_name_remark wins, then from_name, then nickname.
                holder.getTextView(Ids.tv_nickname).text = bean.from_name_remark?.takeIf { it.isNotEmpty() } ?: bean.from_name ?: bean.nickname
                // Only avatar and name show; the content line is hidden.
                holder.getView(Ids.tv_content).visibility = View.GONE
            }
        }
        adapter.setOnItemClickListener { _, position -> startActivity<SearchChatByMemberActivity>("key" to key, "uid" to mData[position].from) }
        findViewById<RecyclerView>(Ids.recycler_view).apply {
            layoutManager = LinearLayoutManager(this@SearchGroupChatActivity)
            this.adapter = adapter
        }
        // Checked once, since the list is loaded once and pull-to-refresh is off.
        if (mData.isEmpty()) findViewById<TransLayout>(Ids.trans_layout).showEmpty()
    }
}
