/*
 * Fills one list from two requests made one after the other: football follows first (genre 1),
 * then, only after genre 1 succeeds, basketball (genre 2), added to the same rows. The empty hint
 * is set only once genre 2 answers. Each row shows league and teams and opens the match with its
 * tournament type and id.
 */
package com.meltabex.station01.module.user

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import app.upload.ResultCallback
import com.alibaba.fastjson.JSONObject
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.module.match.MatchActivity
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.upload.ResponseUtil
import org.jetbrains.anko.startActivity

/**
 * My follows, opened from the Me tab (no extras): the followed football and basketball matches
 * (`get_match_follow_list?genre=1|2`), one row each, opening MatchActivity.
 */
class AttentionActivity : BaseAct() {
    /**
     * Both genres add to this list and the adapter reads it; nothing here clears it.
     */
    private val rows = ArrayList<JSONObject>()
    private lateinit var adapter: BaseItemAdapter<JSONObject>

    override fun getLayoutId() = R.layout.activity_attention

    override fun initView() {
        adapter = object : BaseItemAdapter<JSONObject>(this, R.layout.item_search_match, rows) {
            override fun convert(holder: BannerViewHolder, item: JSONObject) {
                holder.getTextView(R.id.tv_search_match).text =
                    "${item.getString("league_name_zh").orEmpty()} ${item.getString("home_team_zh").orEmpty()} VS ${item.getString("away_team_zh").orEmpty()}"
            }
        }
        // Type and id come from the tapped row's own JSON, so the match screen gets that
        // tournament's values.
        adapter.setOnItemClickListener { _, position -> startActivity<MatchActivity>("type" to rows[position].getString("tournament_type"), "id" to rows[position].getString("tournament_id")) }
        findViewById<RecyclerView>(R.id.rv_attention).apply {
            layoutManager = LinearLayoutManager(this@AttentionActivity)
            adapter = this@AttentionActivity.adapter
        }
    }

    override fun initData() = load(1)

    private fun load(genre: Int) {
        OkClientHelper.get(this, "get_match_follow_list?genre=$genre", JSONObject::class.java, object : ResultCallback {
            override fun onSuccess(result: Any?) {
                val reply = result as JSONObject
                // A code other than 200 shows its msg and stops here; for genre 1 this also skips
                // the genre 2 load, and the empty hint is left unchanged.
                if (reply.getIntValue("code") != 200) return showToast(reply.getString("msg"))
                reply.getJSONArray("data")?.forEach { rows.add(it as JSONObject) }
                adapter.notifyDataSetChanged()
                // Chains genre 2 only after genre 1 succeeds. For example, 0 football rows and 3
                // basketball rows end with 3 rows and the hint hidden.
                if (genre == 1) load(2)
                else findViewById<TextView>(R.id.tv_attention_empty).visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
            }

            override fun onFailure(result: Any?) = showToast(ResponseUtil.getMessage(result))
        })
    }

    override fun initListener() {
        findViewById<TextView>(R.id.tv_attention_back).setOnClickListener { finish() }
    }
}
