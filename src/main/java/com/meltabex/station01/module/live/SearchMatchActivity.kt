/*
 * Filters the listed matches by typed text. initData fetches the match lists once and flattens
 * them into matches. search then copies into found the matches whose league or team names contain
 * the trimmed text, and the adapter shows found. search runs on every edit and once after the
 * load, so text typed before the reply arrives still takes effect.
 */
package com.meltabex.station01.module.live

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import app.upload.ResultCallback
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.live.LiveListData
import com.meltabex.station01.entity.live.LiveListData.LiveBean
import com.meltabex.station01.listener.SimpleTextWatcher
import com.meltabex.station01.module.match.MatchActivity
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.upload.ResponseUtil
import org.jetbrains.anko.startActivity

/**
 * Match search, opened from the recommend tab's search bar (no extras): the matches of the live
 * lists (`match_lists/99`) whose league or team names contain the typed text; a row opens MatchActivity.
 */
class SearchMatchActivity : BaseAct() {
    /**
     * Every match fetched, flattened across days; only search reads it.
     */
    private val matches = ArrayList<LiveBean>()
    /**
     * What the list shows; refilled from matches on each search.
     */
    private val found = ArrayList<LiveBean>()
    private lateinit var adapter: BaseItemAdapter<LiveBean>

    override fun getLayoutId() = R.layout.activity_search_match

    override fun initView() {
        adapter = object : BaseItemAdapter<LiveBean>(this, R.layout.item_search_match, found) {
            override fun convert(holder: BannerViewHolder, item: LiveBean) {
                // A null field prints as empty, so a row still reads as time, league, home VS
                // away, with gaps where fields are missing.
                holder.getTextView(R.id.tv_search_match).text =
                    "${item.match_time.orEmpty()} ${item.league_name_zh.orEmpty()} ${item.home_team_zh.orEmpty()} VS ${item.away_team_zh.orEmpty()}"
            }
        }
        // A tap opens the match by its tournament type and id.
        adapter.setOnItemClickListener { _, position -> startActivity<MatchActivity>("type" to found[position].tournament_type, "id" to found[position].tournament_id) }
        findViewById<RecyclerView>(R.id.rv_search_match).apply {
            layoutManager = LinearLayoutManager(this@SearchMatchActivity)
            adapter = this@SearchMatchActivity.adapter
        }
    }

    override fun initData() {
        OkClientHelper.get(this, "match_lists/99", LiveListData::class.java, object : ResultCallback {
            override fun onSuccess(result: Any?) {
                (result as LiveListData).data?.match_list?.forEach { day -> day.list?.let { matches.addAll(it) } }
                search()
            }

            override fun onFailure(result: Any?) = showToast(ResponseUtil.getMessage(result))
        })
    }

    override fun initListener() {
        findViewById<EditText>(R.id.et_search_match).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: android.text.Editable?) = search()
        })
        findViewById<TextView>(R.id.tv_search_cancel).setOnClickListener { finish() }
    }

    private fun search() {
        val key = findViewById<EditText>(R.id.et_search_match).text.toString().trim()
        found.clear()
        // An empty key shows nothing rather than all matches. The comparison ignores case, so "ab"
        // finds "Abc"; a null name never matches.
        if (key.isNotEmpty()) found.addAll(matches.filter { m ->
            listOf(m.league_name_zh, m.home_team_zh, m.away_team_zh).any { it?.contains(key, true) == true }
        })
        adapter.notifyDataSetChanged()
    }
}
