/*
 * Shows the recommended lives and replays in a two-column grid. initData fetches new_index and
 * replaces data with its recommend list. convert and the click handler both branch on video_type,
 * treating 0 as a live room and anything else as a replay.
 */
package com.meltabex.station01.module.recommend

import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import app.upload.ResultCallback
import com.bumptech.glide.Glide
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.LiveDetailsBean
import com.meltabex.station01.entity.live.RecommendHotLiveData
import com.meltabex.station01.extension.shareElements
import com.meltabex.station01.module.ballInfo.BallInfoActivity
import com.meltabex.station01.module.replay.ReplayActivity
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.upload.ResponseUtil
import org.jetbrains.anko.internals.AnkoInternals

/**
 * All hot lives, opened from the recommend tab's "more" (no extras): the recommended rooms and
 * replays of `new_index` in two columns; a tap opens them as the recommend tab does.
 */
class MoreHotLiveActivity : BaseAct() {
    /**
     * Shown by the adapter and read by position in the click handler.
     */
    private val data = ArrayList<LiveDetailsBean>()
    private lateinit var adapter: BaseItemAdapter<LiveDetailsBean>

    override fun getLayoutId() = R.layout.activity_more_hot_live

    override fun initView() {
        adapter = object : BaseItemAdapter<LiveDetailsBean>(this, R.layout.item_recommend_live, data) {
            override fun convert(holder: BannerViewHolder, item: LiveDetailsBean) {
                Glide.with(mContext).load(item.cover).into(holder.getImageView(R.id.ivCover))
                // Live rooms show username, replays show nickname.
                holder.getTextView(R.id.tvName).text = if (item.video_type == 0) item.username else item.nickname
                // Live rooms are titled from the league and the teams, replays by their own title.
                holder.getTextView(R.id.tvTitle).text =
                    if (item.video_type == 0) "${item.league_name_zh} ${item.home_team_zh} VS ${item.away_team_zh}" else item.title
                // Replays get an empty viewer text rather than a stale one from a recycled row.
                holder.getTextView(R.id.tvViewer).text = if (item.video_type == 0) item.viewer else ""
            }
        }
        adapter.setOnItemClickListener { _, position ->
            val item = data[position]
            // Live rooms go to BallInfoActivity with their ids, state, type and url.
            if (item.video_type == 0) AnkoInternals.internalStartActivity(this, BallInfoActivity::class.java, arrayOf(
                "id" to item.tournament_id, "memberId" to item.member_id, "state" to item.state, "type" to item.type, "url" to item.url))
            else {
                // Replays first add the whole list to shareElements, then open ReplayActivity with
                // url and id.
                shareElements.addAll(data)
                AnkoInternals.internalStartActivity(this, ReplayActivity::class.java, arrayOf("url" to item.video_url, "id" to item.id))
            }
        }
        findViewById<RecyclerView>(R.id.rv_more_live).apply {
            layoutManager = GridLayoutManager(this@MoreHotLiveActivity, 2)
            adapter = this@MoreHotLiveActivity.adapter
        }
    }

    override fun initData() {
        OkClientHelper.get(this, "new_index", RecommendHotLiveData::class.java, object : ResultCallback {
            override fun onSuccess(result: Any?) {
                // Cleared before adding, so a repeat load replaces the rows instead of doubling
                // them.
                data.clear()
                (result as RecommendHotLiveData).data.recommend.let { data.addAll(it) }
                adapter.notifyDataSetChanged()
            }

            // A failure keeps the current rows and shows the message.
            override fun onFailure(result: Any?) = showToast(ResponseUtil.getMessage(result))
        })
    }

    override fun initListener() {
        findViewById<TextView>(R.id.tv_more_back).setOnClickListener { finish() }
    }
}
