/*
 * Shows one chat's picture messages from local history in a grid, loaded once. The "key" extra
 * selects the chat, DbDao.searchImages fills mData, and each cell loads the message's content
 * through ImageUrls.resolve. A tap passes that content to ShowPicActivity as "path", the same
 * extra ChatAdapter uses.
 */
package com.meltabex.station01.module.chat.chatHistory

import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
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
import com.meltabex.station01.module.chat.ShowPicActivity
import com.meltabex.station01.util.ImageUrls
import org.jetbrains.anko.startActivity
import com.meltabex.station01.R.drawable as Drawables
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes

/** The pictures sent in the chat "key" (local history), newest first, four a row; a tap shows one full screen. */
class SearchImageActivity : BaseAct() {
    /**
     * Filled only in initView and shared with the adapter.
     */
    private val mData = ArrayList<MsgBean>()

    override fun getLayoutId(): Int = LayoutRes.activity_search_list

    override fun initView() {
        findViewById<TextView>(Ids.tv_title).text = "图片"
        // Pull-to-refresh is off; nothing reloads the list.
        findViewById<SwipeRefreshLayout>(Ids.swipe_refresh).isEnabled = false
        findViewById<RelativeLayout>(Ids.rl_back).setOnClickListener { finish() }
        // Without "key" the screen finishes and initView stops here.
        val key = intent.getStringExtra("key") ?: return finish()
        // A missing DbDao or result leaves the grid empty.
        DbDao.getInstance(this)?.searchImages(key)?.let { mData.addAll(it) }
        val adapter = object : BaseItemAdapter<MsgBean>(this, LayoutRes.item_search_image, mData) {
            override fun convert(holder: BannerViewHolder, bean: MsgBean) {
                // The placeholder shows while the picture loads.
                Glide.with(this@SearchImageActivity).load(ImageUrls.resolve(bean.content))
                    .apply(RequestOptions.placeholderOf(Drawables.placeholder)).into(holder.getImageView(Ids.iv_image))
            }
        }
        adapter.setOnItemClickListener { _, position -> startActivity<ShowPicActivity>("path" to mData[position].content) }
        findViewById<RecyclerView>(Ids.recycler_view).apply {
            layoutManager = GridLayoutManager(this@SearchImageActivity, 4)
            this.adapter = adapter
        }
        // An empty result shows the empty state instead of a blank grid.
        if (mData.isEmpty()) findViewById<TransLayout>(Ids.trans_layout).showEmpty()
    }
}
