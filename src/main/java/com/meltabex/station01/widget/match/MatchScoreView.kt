/*
 * Inflates a MultipleLayout around a RecyclerView and loads at once the first group of match_list
 * from match_lists/<genre> into all; onFilterChanged copies into list the rows keeps allows, and
 * the adapter draws list. Socket pushes through BallListener write into rows of all in place and
 * redraw a row when list holds it; a date change reloads, a filter change refilters. all and list
 * share the same LiveBean objects, which is how a push reaches a shown row. The context is cast to
 * Activity for the request.
 */
package com.meltabex.station01.widget.match

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import app.upload.ResultCallback
import com.meltabex.station01.R
import com.meltabex.station01.entity.live.LiveListData
import com.meltabex.station01.entity.live.LiveListData.LiveBean
import com.meltabex.station01.live.socket.BallListener
import com.meltabex.station01.module.match.FilterType
import com.meltabex.station01.module.match.MatchActivity
import com.meltabex.station01.module.match.diyBasketList
import com.meltabex.station01.module.match.diyFootList
import com.meltabex.station01.module.match.hotFilter
import com.meltabex.station01.module.match.leagueFilter
import com.meltabex.station01.module.match.showHot
import com.meltabex.station01.module.match.showLive
import com.meltabex.station01.module.match.showResult
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.MultipleLayout
import org.jetbrains.anko.startActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * A score page of the match tab: today's matches of one sport ([genre] 1 football, 2 basketball,
 * from match_lists/<genre>), those of the leagues the filter keeps (Score_ext: football hotFilter +
 * diyFootList, basketball leagueFilter + diyBasketList), kept current by the score socket. A row
 * opens MatchActivity. Needs an Activity context.
 */
open class MatchScoreView(context: Context, private val genre: Int) : FrameLayout(context), BallListener {
    /**
     * Every match of the day as loaded; pushes write into these objects.
     */
    private val all = mutableListOf<LiveBean>()
    /**
     * What the adapter reads directly, so each change to it must be followed by a notify.
     */
    private val list = mutableListOf<LiveBean>()
    private val layout: MultipleLayout
    private val adapter = object : BaseItemAdapter<LiveBean>(context, R.layout.item_score_match, list) {
        override fun convert(helper: BannerViewHolder, item: LiveBean) {
            // Null league, time or minute show as empty text.
            helper.getTextView(R.id.tv_league).text = "${item.league_name_zh.orEmpty()} ${item.match_time.orEmpty()} ${item.on_time.orEmpty()}"
            // match_basket_home_away: basketball home team first (else away first)
            val homeFirst = genre == 1 || showLive
            // Football always puts the home team first; basketball does so only with showLive on,
            // and the score follows the same order.
            helper.getTextView(R.id.tv_teams).text =
                if (homeFirst) "${item.home_team_zh} - ${item.away_team_zh}" else "${item.away_team_zh} - ${item.home_team_zh}"
            // State 0 shows "VS" in place of the score.
            helper.getTextView(R.id.tv_score).text = if (item.state == 0) "VS"
            else if (homeFirst) "${item.home_score}:${item.away_score}" else "${item.away_score}:${item.home_score}"
            // football: cards (match_card_enable) and corners (match_corner_enable)
            helper.getTextView(R.id.tv_extra).text = if (genre != 1) "" else listOfNotNull(
                if (showHot) "红牌 ${item.home_red}:${item.away_red} 黄牌 ${item.home_yellow}:${item.away_yellow}" else null,
                if (showResult) "角球 ${item.home_corner}:${item.away_corner}" else null
            ).joinToString("  ")
            // Opens the match page with the sport as text and the row's tournament id.
            helper.itemView.setOnClickListener {
                context.startActivity<MatchActivity>("type" to genre.toString(), "id" to item.tournament_id)
            }
        }
    }

    init {
        // Inflates into this frame; scoreLayout and scoreList come from that layout.
        LayoutInflater.from(context).inflate(R.layout.layout_match_score, this)
        layout = findViewById(R.id.scoreLayout)
        findViewById<RecyclerView>(R.id.scoreList).adapter = adapter
        // Loading starts in the constructor, so the page fetches as soon as it is made.
        load()
    }

    /** today's matches of this sport */
    fun load() {
        // Spinner over the list until the request answers.
        layout.showLoading()
        // The cast throws when the view was made with a context that is not an Activity.
        OkClientHelper.get(context as Activity, "match_lists/$genre", LiveListData::class.java, object : ResultCallback {
            override fun onSuccess(result: Any?) {
                val data = result as LiveListData
                all.clear()
                // Only the first group of match_list is used; a code other than 200 or a missing
                // list leaves all empty, which shows the empty state.
                if (data.code == 200) data.data?.match_list?.firstOrNull()?.list?.let { all.addAll(it) }
                // Refiltering also notifies the adapter and picks the empty or content state.
                onFilterChanged()
            }

            override fun onFailure(result: Any?) {
                // A failed request shows the error state and leaves all and list as they were.
                layout.showError()
            }
        })
    }

    /** whether the league filter keeps [match] */
    fun keeps(match: LiveBean): Boolean = when (if (genre == 1) hotFilter else leagueFilter) {
        // Football reads hotFilter and basketball leagueFilter; Hot means is_hot 1 in football but
        // league id "1" in basketball, the same rows as NBA.
        FilterType.All -> true
        FilterType.Hot -> if (genre == 1) match.is_hot == 1 else match.league_id == "1"
        FilterType.NBA -> match.league_id == "1"
        // The league id is parsed to a Long and looked up in diyFootList or diyBasketList by
        // sport.
        FilterType.Diy -> match.league_id?.toLongOrNull() in (if (genre == 1) diyFootList else diyBasketList)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onFilterChanged() {
        // Rebuilt from all each time, so a filter change needs no new request.
        list.clear()
        list.addAll(all.filter(::keeps))
        adapter.notifyDataSetChanged()
        // An empty result shows the empty state, anything else the list.
        if (list.isEmpty()) layout.showEmpty() else layout.showContent()
    }

    /**
     * A date change refetches the whole day and refilters it.
     */
    override fun onDateChanged() = load()

    /** a "live" push of this page's sport: scores, state, time (football also cards and corners) */
    private fun update(body: JSONArray) {
        for (i in 0 until body.length()) {
            val obj = body.getJSONObject(i)
            // Rows are matched by tournament_id read as a string; a push for a match not in all is
            // skipped.
            val row = all.find { it.tournament_id == obj.optString("tournament_id") } ?: continue
            // Each field is written only when present, so a partial push keeps the rest of the
            // row; getInt throws a JSONException on a value it can't read as an int.
            if (obj.has("home_score")) row.home_score = obj.getInt("home_score")
            if (obj.has("away_score")) row.away_score = obj.getInt("away_score")
            if (obj.has("state")) row.state = obj.getInt("state")
            if (obj.has("on_time")) row.on_time = obj.getString("on_time")
            if (obj.has("home_red")) row.home_red = obj.getInt("home_red")
            if (obj.has("away_red")) row.away_red = obj.getInt("away_red")
            if (obj.has("home_yellow")) row.home_yellow = obj.getInt("home_yellow")
            if (obj.has("away_yellow")) row.away_yellow = obj.getInt("away_yellow")
            if (obj.has("home_corner")) row.home_corner = obj.getInt("home_corner")
            if (obj.has("away_corner")) row.away_corner = obj.getInt("away_corner")
            // The redraw is posted to the main thread and looks the row up in list then; a row the
            // filter hides changes in all but isn't drawn.
            post { list.indexOf(row).takeIf { it >= 0 }?.let { adapter.notifyItemChanged(it) } }
        }
    }

    /**
     * Football pages take live and time pushes, basketball pages take score pushes; each ignores
     * the other sport's.
     */
    override fun onLiveJson(body: JSONArray) {
        if (genre == 1) update(body)
    }

    override fun onScoreJson(body: JSONArray) {
        if (genre == 2) update(body)
    }

    override fun onTimeJson(body: JSONArray) {
        if (genre == 1) update(body)
    }

    /**
     * The page shows no odds, events or follow state, so these callbacks do nothing.
     */
    override fun onOddsJson(body: JSONArray) {}
    override fun onEventJson(obj: JSONObject, type: String) {}
    override fun onFollowChanged(tournamentId: Long, genre: Int, follow: Int) {}
    override fun onEnabled(enabled: Boolean) {}
    override fun onTabChanged(type: Int) {}

    /**
     * Redraws every row of list without refetching or refiltering.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun refresh() = adapter.notifyDataSetChanged()
}
