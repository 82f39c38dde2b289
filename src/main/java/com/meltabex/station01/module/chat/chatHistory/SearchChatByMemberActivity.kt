/*
 * Lists one member's messages in a chat (its key), reading them page by page from the local
 * database, with each row showing avatar, nickname, a content preview and time. initData
 * reads the "key" and "uid" extras and closes the screen if either is empty. Otherwise it builds
 * the adapter over mData and requests the first page, and initListener wires up back, item click
 * and load more. onLoadMore moves the paging cursor forward before querying again. onQueryResult
 * appends each page to mData and decides whether more pages may follow.
 */
package com.meltabex.station01.module.chat.chatHistory

import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.core.adapter.ELoadState
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.chat.saerchResult.SearchChatListActivity
import com.meltabex.station01.widget.SpanTextView
import com.meltabex.station01.R.drawable as Drawables
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes
import com.meltabex.station01.util.ImageUrls
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import app.clock.TimeFormatter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.jetbrains.anko.internals.AnkoInternals
import rx.android.schedulers.AndroidSchedulers

class SearchChatByMemberActivity : BaseAct() {
    private lateinit var adapter: BaseItemAdapter<MsgBean>
    /**
     * Shared backing list: the adapter renders it, onItemClicked and onLoadMore index into it, and
     * onQueryResult only ever appends to it.
     */
    private val mData: ArrayList<MsgBean> by lazy { arrayListOf() }

    private var chatKey: String = ""
    private var uid: String = ""
    /**
     * pageIndex and lastMsgId are passed to searchMsgByMember as the paging cursor; they start at
     * 0 and null for the first page and only onLoadMore changes them.
     */
    private var pageIndex: Int = 0
    private var lastMsgId: Long? = null
    override fun getLayoutId(): Int {
        return LayoutRes.activity_search_list
    }

    override fun initData() {
        chatKey = intent.getStringExtra("key") ?: ""
        uid = intent.getStringExtra("uid") ?: ""
        // The query needs both values, so an empty or absent extra ends the screen before the
        // adapter is built.
        if (chatKey.isEmpty() || uid.isEmpty()) {
            finish()
            return
        }

        adapter = object : BaseItemAdapter<MsgBean>(this, LayoutRes.item_member_msg, mData) {
            override fun convert(holder: BannerViewHolder?, bean: MsgBean?) {
                Glide.with(this@SearchChatByMemberActivity).asBitmap()
                    .load(ImageUrls.resolve(bean!!.avatar)).apply(
                        RequestOptions.placeholderOf(
                            Drawables.default_avatar
                        )
                    ).into(holder!!.getImageView(Ids.iv_avatar))
                holder.getTextView(Ids.tv_nickname).text = bean.nickname
                holder.getTextView(Ids.tv_content).text = ""
                (holder.getTextView(Ids.tv_content) as SpanTextView)
                    .setHighlightText(
                        when (bean.content_type) {
                            "img" -> "[图片]"
                            "file" -> "[文件]"
                            "video" -> "[视频]"
                            "voice" -> "[语音]"
                            else -> bean.content
                        }, ""
                    )
                holder.getTextView(Ids.tv_time).text = TimeFormatter.formatTime(bean.timestamp)
            }
        }
        findViewById<RecyclerView>(Ids.recycler_view).apply {
            adapter = this@SearchChatByMemberActivity.adapter
            this@SearchChatByMemberActivity.adapter.setEmptyView(
                this,
                layoutManager,
                LayoutInflater.from(this@SearchChatByMemberActivity).inflate(LayoutRes.view_empty, this, false)
            )
            this@SearchChatByMemberActivity.adapter.setLoadState(ELoadState.EMPTY)
        }
        loadData(0)
    }

    override fun initListener() {
        // adapter is lateinit and is assigned only once initData passes this same check, so
        // repeating the check keeps it from being read while uninitialized.
        if (chatKey.isEmpty() || uid.isEmpty()) {
            finish()
            return
        }
        findViewById<RelativeLayout>(Ids.rl_back).setOnClickListener {
            onBackClicked(it)
        }
        adapter.setOnItemClickListener { _, position ->
            onItemClicked(
                position
            )
        }
        adapter.setOnLoadMoreListener {
            onLoadMore()
        }
    }

    override fun initView() {
        findViewById<TextView>(Ids.tv_title).text = "按群成员查找"
        findViewById<SwipeRefreshLayout>(Ids.swipe_refresh).isEnabled = false
        findViewById<RecyclerView>(Ids.recycler_view).layoutManager = LinearLayoutManager(this)
    }

    fun loadData(type: Int) {
        DbDao.getInstance(this)?.searchMsgByMember(
            chatKey,
            uid,
            pageIndex,
            lastMsgId
        )?.list()?.observeOn(AndroidSchedulers.mainThread())?.subscribe {
            onQueryResult(it)
        }
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun onItemClicked(position: Int) {
        AnkoInternals.internalStartActivity(
            this, SearchChatListActivity::class.java, arrayOf(
                "key" to chatKey,
                "data" to mData[position]
            )
        )
    }

    private fun onLoadMore() {
        pageIndex += 1
        // The id of the last loaded row becomes the cursor, so the next query continues after what
        // is already shown.
        lastMsgId = mData[mData.size - 1].id
        loadData(0)
    }


    private fun onQueryResult(it: MutableList<MsgBean>) {
        mData.addAll(it)
        adapter.notifyDataSetChanged()
        // A page with fewer than 20 rows is treated as the last one. For example, 20 rows set
        // READY so loading can go on, while 7 rows set EMPTY.
        if (it.size < 20) {
            adapter.setLoadState(ELoadState.EMPTY)
        } else {
            adapter.setLoadState(ELoadState.READY)
        }
        // This runs only when no row has been found at all; once any page has added rows it is
        // skipped.
        if (mData.isEmpty()) {
            findViewById<TransLayout>(Ids.trans_layout).showEmpty()
        }
    }
}
