/*
 * Shows a two-column grid of live streams for the current match and lets the user switch which
 * stream plays. updateData fills the shared mData list and marks the entry whose member_id matches
 * the match details as playing. The adapter built in initView binds that same list, so data can
 * arrive before or after the view exists. Tapping a stream that is not playing asks
 * BallInfoActivity to switch to it, then moves the playing flag to that item and redraws the grid.
 */
package com.meltabex.station01.module.ballInfo

import android.annotation.SuppressLint
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.banner.BaseItemAdapter
import app.ui.banner.BannerViewHolder
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.entity.LiveDetailsBean
import com.meltabex.station01.entity.live.TVUser
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import lib.common.util.file.FileStorage
import lib.core.app.R
import app.station.base.BaseFragment
import lib.core.app.listener.FragmentCallback

class LeagueListFrag : BaseFragment() ,FragmentCallback{
    // 数据列表
    val mData by lazy { arrayListOf<TVUser>() }
    // 适配器
    private lateinit var adapter: BaseItemAdapter<TVUser>

    /**
     * Match details from the last updateData call; every card's title is built from them, and no
     * title is set while this is null.
     */
    private var liveDetails: LiveDetailsBean? = null

    override fun getLayoutId() = R.layout.frag_league_list

    override fun initView() {
        adapter = object : BaseItemAdapter<TVUser>(
            activity,
            R.layout.item_league_live, mData
        ) {
            @SuppressLint("SetTextI18n")
            override fun convert(helper: BannerViewHolder, item: TVUser) {
                // Loads the cover as a bitmap, showing the default cover drawable while the image
                // loads.
                Glide.with(activity!!).asBitmap().load(item.cover).apply(
                    RequestOptions().placeholder(R.drawable.ic_live_cover_default)
                ).into(helper.getImageView(R.id.iv_cover))
                helper.getView(R.id.iv_playing).isVisible = item.isPlaying
                // The username is shown when present; the nickname is used only when the username
                // is null.
                helper.getTextView(R.id.tv_name).text = item.username ?: item.nickname
                helper.getTextView(R.id.tv_viewer).text = FileStorage.formatCount(item.viewer)
                // The position is read from the item view's tag. With the two-span grid from
                // initData, odd positions sit in the right column. For example, position 3 gets an
                // 8dp start margin and position 2 an 8dp end margin, which leaves 16dp between
                // neighbouring cards.
                val position = helper.itemView.tag as Int
                val card = helper.getView(R.id.ll_item)
                val layoutParams = card.layoutParams as LinearLayout.LayoutParams
                if (position % 2 == 1) {
                    layoutParams.marginStart = FileStorage.dpToPx(activity!!,8f).toInt()
                    layoutParams.marginEnd = 0
                } else {
                    layoutParams.marginEnd = FileStorage.dpToPx(activity!!,8f).toInt()
                    layoutParams.marginStart = 0
                }
                helper.getView(R.id.ll_live_info).isVisible = true
                // Assigning the params back makes the card lay out again with the new margins.
                card.layoutParams = layoutParams
                liveDetails?.let {
                    helper.getTextView(R.id.tv_title).text = "${it.league_name_zh} ${it.home_team_zh} VS ${it.away_team_zh}"
                }
            }
        }
        getRootView()!!.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // If updateData ran before the view existed, the list is already filled, so the content is
        // shown here.
        if (mData.isNotEmpty()) getRootView()!!.findViewById<TransLayout>(R.id.trans_layout).showContent()
    }
    @SuppressLint("NotifyDataSetChanged")
    override fun initListener() {
        // Tapping the stream that is already playing does nothing.
        adapter.setOnItemClickListener { view, position ->
            if (mData[position].isPlaying) return@setOnItemClickListener
            (activity as BallInfoActivity).switchLive(mData[position])
            // After this loop and the next line, only the tapped item is flagged as playing.
            mData.forEach {
                it.isPlaying = false
            }
            mData[position].isPlaying = true
            adapter.notifyDataSetChanged()
        }
    }

    override fun initData() {
        // Sets two spans per row; the odd/even margin rule in convert depends on this count.
        getRootView()!!.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = GridLayoutManager(activity, 2)
    }

    fun updateData(newList: List<TVUser>?, liveInfo:LiveDetailsBean) {
        this.liveDetails = liveInfo
        mData.clear()
        newList?.let {
            // Flags the stream that belongs to the match's own member as playing.
            newList.forEach { info->
                if (info.member_id == liveInfo.member_id) {
                    info.isPlaying = true
                }
            }
            mData.addAll(it)
        }
        // 适配器可能还未初始化
        if (this::adapter.isInitialized) {
            adapter.notifyDataSetChanged()
            // A null or empty list leaves the TransLayout state unchanged.
            if (!newList.isNullOrEmpty()) getRootView()!!.findViewById<TransLayout>(R.id.trans_layout).showContent()
        }
    }

    /**
     * Same as updateData.
     */
    fun setData(newList: List<TVUser>?, liveInfo: LiveDetailsBean) = updateData(newList, liveInfo)

    override fun onPageSelected(position: Int) {}

    override fun onVisibilityChanged(isVisible: Boolean, position: Int) {}

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
