/*
 * Shows the user's followed matches in a swipe-refreshable list for one sport at a time: genre 1
 * or genre 2, switched by tapping the football image. loadMatches fetches the followed list, sorts
 * it into live, upcoming and finished groups and fills the shared list. The BallListener callbacks
 * then merge pushed JSON updates into the matching entries by tournament_id and redraw only the
 * changed rows. The two per-genre counters drive the badge through updateBadge, and any follow
 * change, local or pushed, adjusts them.
 */
package com.meltabex.station01.widget.match

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.mob.pushsdk.MobPush
import com.meltabex.station01.R
import com.meltabex.station01.base.adapter.BannerAdapter
import app.ui.banner.BannerViewHolder
import app.upload.ResultCallback
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.score.BallEntity
import com.meltabex.station01.entity.score.BallScoreData
import com.meltabex.station01.event.FollowEvent
import com.meltabex.station01.event.MatchCountEvent
import com.meltabex.station01.live.socket.BallListener
import com.meltabex.station01.module.match.MatchActivity
import com.meltabex.station01.module.match.showFollow
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.util.login.isLogin
import com.meltabex.station01.widget.MultipleLayout

import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every change to list is followed by an adapter notify call, so that the rows stay in step with
 * the entries.
 */
class MatchCollectionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs), BallListener {
    /**
     * Number of followed genre 1 matches, shown on the badge while genre 1 is active and included
     * in the total sent with MatchCountEvent.
     */
    private var footballCount = 0
    /**
     * Number of followed genre 2 matches; fetchBasketCount sets it from the server even while
     * genre 1 is displayed.
     */
    private var basketCount = 0
    /**
     * Backing data for the adapter; it is handed to BallListAdapter when that is created, and each
     * method here mutates it and then notifies the adapter.
     */
    private val list: MutableList<BallEntity> by lazy {
        mutableListOf()
    }
    private val adapter: BallListAdapter by lazy {
        BallListAdapter(context, this, list)
    }
    /**
     * Becomes true after the first successful reply to loadMatches, so that fetchBasketCount runs
     * once per enable cycle; onEnabled(false) resets it.
     */
    private var loaded = false
    /** Counts the loads started, so that only the latest one's reply fills the list. */
    private var loads = 0
    /**
     * Active sport: 1 or 2. It is sent as the genre query parameter, stamped onto each loaded
     * entry as type, and it selects which push callbacks apply.
     */
    private var genre = 1

    init {
        // The inflated layout is shared with other screens, so its unneeded parts are hidden and
        // the empty-state text is replaced.
        LayoutInflater.from(context).inflate(R.layout.layout_live_home_list, this)
        findViewById<FrameLayout>(R.id.nativeFrameLayout).visibility = View.GONE
        findViewById<TextView>(R.id.more_venues).visibility = View.GONE
        findViewById<TextView>(R.id.empty_tips).text = "暂未关注赛事"
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<ImageView>(R.id.football).setImageResource(R.drawable.bg_type)
        findViewById<ImageView>(R.id.football).setOnClickListener {
            findViewById<ImageView>(R.id.football).isSelected = !it.isSelected
        }
        // This listener is the one that stays on the view. It flips the selection, maps selected
        // to genre 2 and unselected to genre 1, and then reloads the list for that genre.
        findViewById<ImageView>(R.id.football).setOnClickListener {
            findViewById<ImageView>(R.id.football).isSelected = !it.isSelected
            if (findViewById<ImageView>(R.id.football).isSelected) genre = 2
            else genre = 1
            loadMatches()
        }
        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).setOnRefreshListener {
            loadMatches()
        }
        // Nothing is fetched for a user who is not logged in; the list stays empty until
        // loadMatches or onEnabled(true) runs.
        if (context.isLogin()) {
            loadMatches()
        }
    }

    /**
     * Queries the followed list for genre 2 only to count it. For example, a reply with 3 entries
     * sets basketCount to 3. A non-200 reply leaves the count unchanged, but the badge is still
     * redrawn.
     */
    private fun fetchBasketCount() {
        OkClientHelper.get(
            (context as Activity),
            "get_match_follow_list?genre=2",
            BallScoreData::class.java,
            object : ResultCallback {
                override fun onSuccess(result: Any?) {
                    val response = result as BallScoreData
                    if (response.code == 200) {
                        val data = response.data
                        basketCount = data?.size ?: 0
                    }
                    updateBadge()
                }

                override fun onFailure(error: Any?) {}
            })
    }

    /**
     * Asks the server to unfollow one match. If showFollow is true it only shows a toast. On a 200
     * reply it removes the push tag, drops the row and broadcasts the change.
     */
    fun unfollowMatch(tournamentId: Long, genre: Int) {
        if (showFollow) {
            Toast.makeText(context, "无效操作", Toast.LENGTH_SHORT).show()
            return
        }
        // Loading is shown before the request and hidden in both callbacks, whatever the reply
        // code.
        findViewById<MultipleLayout>(R.id.mMultipleLayout)?.showLoading()
        OkClientHelper.post(
            (context as Activity),
            "set_match_follow",
            FormBody.Builder().add("tournament_id", tournamentId.toString())
                .add("genre", genre.toString()).add("is_follow", "0").build(),
            BaseResData::class.java,
            object : ResultCallback {
                override fun onFailure(error: Any?) {
                    findViewById<MultipleLayout>(R.id.mMultipleLayout)?.hideLoading()
                }

                override fun onSuccess(result: Any?) {
                    val response = result as BaseResData
                    findViewById<MultipleLayout>(R.id.mMultipleLayout)?.hideLoading()
                    if (response.code == 200) {
                        // Drops the push tag "prod_a_<id>" (MatchActivity's key) for this match
                        // so it is no longer targeted.
                        MobPush.deleteTags(arrayOf("prod_a_$tournamentId"))
                        // Local removal comes before the FollowEvent post, so the list is already
                        // updated when other listeners react.
                        removeMatchById(tournamentId)
                        // The event carries this view's current genre, not the genre argument that
                        // was sent to the server.
                        EventBus.getDefault().post(
                            FollowEvent(tournamentId, this@MatchCollectionView.genre, 0, "attention")
                        )
                    } else {
                        Toast.makeText(context, response.msg, Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    /**
     * Redraws the row 10000 ms after a goal. The index is looked up when the delay expires, so a
     * row that moved is still found. A match removed meanwhile gives -1, which refreshItemAt
     * ignores.
     */
    private fun scheduleRefreshBall(ball: BallEntity) {
        postDelayed({
            val itemIndex = list.indexOf(ball)
            refreshItemAt(itemIndex)
        }, 10000)
    }

    /**
     * Guards against -1 from indexOf and against an index left stale after the list changed.
     */
    private fun refreshItemAt(index: Int) {
        if (index in list.indices) {
            adapter.notifyItemChanged(index)
        }
    }

    /**
     * The index is read before removal because notifyItemRemoved needs the old position. An id
     * that is not in the list changes nothing.
     */
    private fun removeMatchById(tournamentId: Long) {
        try {
            val matchToRemove = list.firstOrNull { it.tournament_id == tournamentId }
            if (matchToRemove != null) {
                val index = list.indexOf(matchToRemove)
                list.remove(matchToRemove)
                adapter.notifyItemRemoved(index)
                // Removing the last row reveals the empty-state view.
                if (list.isEmpty()) findViewById<View>(R.id.empty_content).visibility =
                    View.VISIBLE
                // The counter that is decremented follows the active genre, and the badge is then
                // redrawn.
                if (genre == 1) {
                    footballCount--
                } else basketCount--
                updateBadge()
            }
        } catch (_: Exception) {
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun loadMatches() {
        // Each call takes a new number, so that onSuccess can tell whether its reply belongs to
        // the latest call. For example, if loads 1 and 2 both start and reply 1 arrives last, it
        // sees 1 != 2 and returns.
        val load = ++loads
        // The list is emptied before the request, so old rows never mix with the new reply.
        list.clear()
        adapter.notifyDataSetChanged()
        findViewById<MultipleLayout>(R.id.mMultipleLayout).showLoading()
        OkClientHelper.get(
            (context as Activity),
            "get_match_follow_list?genre=$genre",
            BallScoreData::class.java,
            object : ResultCallback {
                // On failure only the spinners are stopped; the list stays empty and the counters
                // keep their previous values.
                override fun onFailure(error: Any?) {
                    findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
                    findViewById<MultipleLayout>(R.id.mMultipleLayout).hideLoading()
                }

                override fun onSuccess(result: Any?) {
                    // A reply to an older load is dropped: the latest load fills the list.
                    if (load != loads) return
                    val response = result as BallScoreData
                    if (!loaded) {
                        loaded = true
                        // The genre 2 count is fetched once here, after the first successful
                        // reply.
                        fetchBasketCount()
                    }
                    if (response.code == 200) {
                        val data = response.data
                        if (!data.isNullOrEmpty()) {
                            // Entries are grouped by state and ordered by match time before they
                            // are shown; see sortBallList.
                            val sorted = response.data.run {
                                sortBallList(this)
                            }
                            sorted.forEach {
                                // Each entry is stamped with the genre it was loaded under; the
                                // adapter passes this type on to unfollowMatch and MatchActivity.
                                it.type = genre
                            }
                            list.addAll(sorted)
                            // The list was cleared at the start, so all entries are inserted from
                            // position 0.
                            adapter.notifyItemRangeInserted(0, list.size)
                            findViewById<View>(R.id.empty_content).visibility =
                                if (list.isEmpty()) View.VISIBLE else View.GONE
                        } else {
                            findViewById<View>(R.id.empty_content).visibility = View.VISIBLE
                        }
                    } else {
                        Toast.makeText(
                            context.applicationContext,
                            response.msg,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // The active genre's counter is set to the number of rows now shown, which is
                    // 0 after an empty or non-200 reply.
                    if (genre == 1) {
                        footballCount = list.size
                    } else {
                        basketCount = list.size
                    }
                    updateBadge()
                    findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
                    findViewById<MultipleLayout>(R.id.mMultipleLayout).hideLoading()
                }
            })
    }

    /**
     * The badge on the live TextView shows only the active genre's count and is hidden at 0 or
     * below. The event sent to other listeners carries the sum of both counters, for example 2 + 5
     * = 7.
     */
    private fun updateBadge() {
        if (genre == 1) {
            findViewById<TextView>(R.id.live).also {
                it.visibility = if (footballCount > 0) View.VISIBLE else View.GONE
                it.text = footballCount.toString()
            }
        } else {
            findViewById<TextView>(R.id.live).also {
                it.visibility = if (basketCount > 0) View.VISIBLE else View.GONE
                it.text = basketCount.toString()
            }
        }
        EventBus.getDefault().post(MatchCountEvent(footballCount + basketCount))
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onLiveJson(body: JSONArray) {
        // Any JSON or cast error ends the whole batch silently; elements that were already merged
        // keep their changes.
        try {
            if (genre == 1 && list.isNotEmpty()) {
                for (i in 0 until body.length()) {
                    val obj = body.getJSONObject(i)
                    val tournamentId = obj.getLong("tournament_id")
                    list.find { it.tournament_id == tournamentId }?.let { existing ->
                        var needRefresh = false
                        if (obj.has("home_red")) {
                            existing.home_red = obj.getInt("home_red")
                            needRefresh = true
                        }
                        if (obj.has("home_yellow")) {
                            existing.home_yellow = obj.getInt("home_yellow")
                            needRefresh = true
                        }
                        if (obj.has("away_yellow")) {
                            existing.away_yellow = obj.getInt("away_yellow")
                            needRefresh = true
                        }
                        if (obj.has("away_red")) {
                            existing.away_red = obj.getInt("away_red")
                            needRefresh = true
                        }
                        if (obj.has("home_corner")) {
                            existing.home_corner = obj.getInt("home_corner")
                            needRefresh = true
                        }
                        if (obj.has("away_corner")) {
                            existing.away_corner = obj.getInt("away_corner")
                            needRefresh = true
                        }
                        if (obj.has("home_score_up")) {
                            existing.home_score_up = obj.getInt("home_score_up")
                            needRefresh = true
                        }
                        if (obj.has("away_score_up")) {
                            existing.away_score_up = obj.getInt("away_score_up")
                            needRefresh = true
                        }
                        // A score change stamps ballEnterTime and schedules a second redraw 10
                        // seconds later, besides the immediate one.
                        if (obj.has("home_score")) {
                            existing.home_score = obj.getInt("home_score")
                            existing.ballEnterTime = System.currentTimeMillis()
                            scheduleRefreshBall(existing)
                            needRefresh = true
                        }
                        if (obj.has("away_score")) {
                            existing.ballEnterTime = System.currentTimeMillis()
                            existing.away_score = obj.getInt("away_score")
                            scheduleRefreshBall(existing)
                            needRefresh = true
                        }
                        if (obj.has("explain")) {
                            val explain = obj.getString("explain")
                            // An empty explain string is ignored, so the existing text stays.
                            if (explain.isNotEmpty()) {
                                existing.explain = explain
                                needRefresh = true
                            }
                        }
                        // A move from a non-negative state to a negative one suppresses the
                        // single-row redraw. If the new state is -1, the whole list is re-sorted
                        // instead, so the finished match drops into the last group. When state is
                        // absent, a redraw is always scheduled.
                        if (obj.has("state")) {
                            if (existing.state >= 0 && obj.getInt("state") < 0) {
                                existing.state = obj.getInt("state")
                                if (existing.state == -1) {
                                    // post runs this on the view's message queue. A copy is sorted
                                    // because sortBallList builds its result from its argument
                                    // while list is cleared and refilled.
                                    post {
                                        // 重新按状态分组排序
                                        val snapshot = ArrayList(list)
                                        val sortedList = sortBallList(snapshot)
                                        list.clear()
                                        list.addAll(sortedList)
                                        adapter.notifyDataSetChanged()
                                    }
                                }
                                // When state is present but does not cross into negative values,
                                // needRefresh keeps whatever the other fields set. For example, an
                                // element with only state 2 for an entry at state 1 triggers no
                                // redraw.
                                needRefresh = false
                            }
                            existing.state = obj.getInt("state")
                        } else {
                            needRefresh = true
                        }
                        if (needRefresh) {
                            // The index is looked up when the posted block runs, so list changes
                            // made after the push was merged are taken into account.
                            post {
                                val itemIndex = list.indexOf(existing)
                                refreshItemAt(itemIndex)
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Builds a new list from three groups, each ordered by ascending match_time_int: state above 0
     * first, then state 0, then state -1. For example, states and times (2, 300), (0, 100), (-1,
     * 50), (1, 200) give (1, 200), (2, 300), (0, 100), (-1, 50). Entries with a state below -1 are
     * not in the result.
     */
    private fun sortBallList(list: MutableList<BallEntity>): MutableList<BallEntity> {
        val results = list.filter { it.state > 0 }.sortedWith { o1, o2 ->
            o1.match_time_int - o2.match_time_int
        }.toMutableList()
        val resultsA = list.filter { it.state == 0 }.sortedWith { o1, o2 ->
            o1.match_time_int - o2.match_time_int
        }
        results.addAll(resultsA)
        val resultsB = list.filter { it.state == -1 }.sortedWith { o1, o2 ->
            o1.match_time_int - o2.match_time_int
        }
        results.addAll(resultsB)
        return results
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onScoreJson(body: JSONArray) {
        try {
            if (genre == 2 && list.isNotEmpty()) {
                for (i in 0 until body.length()) {
                    val obj = body.getJSONObject(i)
                    val tournamentId = obj.getLong("tournament_id")
                    list.find { it.tournament_id == tournamentId }?.let { existing ->
                        var needRefresh = false
                        if (obj.has("surplus_time")) {
                            existing.surplus_time = obj.getString("surplus_time")
                            needRefresh = true
                        }
                        if (obj.has("home_score")) {
                            existing.home_score = obj.getInt("home_score")
                            needRefresh = true
                        }
                        if (obj.has("away_score")) {
                            existing.away_score = obj.getInt("away_score")
                            needRefresh = true
                        }
                        if (obj.has("home_one_score")) {
                            existing.home_one_score = obj.getInt("home_one_score")
                            needRefresh = true
                        }
                        if (obj.has("away_one_score")) {
                            existing.away_one_score = obj.getInt("away_one_score")
                            needRefresh = true
                        }
                        if (obj.has("home_two_score")) {
                            existing.home_two_score = obj.getInt("home_two_score")
                            needRefresh = true
                        }
                        if (obj.has("away_two_score")) {
                            existing.away_two_score = obj.getInt("away_two_score")
                            needRefresh = true
                        }
                        if (obj.has("home_three_score")) {
                            existing.home_three_score = obj.getInt("home_three_score")
                            needRefresh = true
                        }
                        if (obj.has("home_four_score")) {
                            existing.home_four_score = obj.getInt("home_four_score")
                            needRefresh = true
                        }
                        if (obj.has("away_four_score")) {
                            existing.away_four_score = obj.getInt("away_four_score")
                            needRefresh = true
                        }
                        if (obj.has("away_three_score")) {
                            existing.away_three_score = obj.getInt("away_three_score")
                            needRefresh = true
                        }
                        if (obj.has("home_overtime_one_score")) {
                            existing.home_overtime_one_score =
                                obj.getInt("home_overtime_one_score")
                            needRefresh = true
                        }
                        if (obj.has("away_overtime_one_score")) {
                            existing.away_overtime_one_score =
                                obj.getInt("away_overtime_one_score")
                            needRefresh = true
                        }
                        if (obj.has("home_overtime_two_score")) {
                            existing.home_overtime_two_score =
                                obj.getInt("home_overtime_two_score")
                            needRefresh = true
                        }
                        if (obj.has("away_overtime_two_score")) {
                            existing.away_overtime_two_score =
                                obj.getInt("away_overtime_two_score")
                            needRefresh = true
                        }
                        if (obj.has("home_overtime_three_score")) {
                            existing.home_overtime_three_score =
                                obj.getInt("home_overtime_three_score")
                            needRefresh = true
                        }
                        if (obj.has("away_overtime_three_score")) {
                            existing.away_overtime_three_score =
                                obj.getInt("away_overtime_three_score")
                            needRefresh = true
                        }
                        if (obj.has("remark")) {
                            existing.remark = obj.getString("remark")
                            needRefresh = true
                        }
                        if (obj.has("state")) {
                            if (existing.state >= 0 && obj.getInt("state") < 0) {
                                existing.state = obj.getInt("state")
                                if (existing.state == -1) {
                                    post {
                                        // 重新按状态分组排序
                                        val snapshot = ArrayList(list)
                                        val sortedList = sortBallList(snapshot)
                                        list.clear()
                                        list.addAll(sortedList)
                                        adapter.notifyDataSetChanged()
                                    }
                                }
                                needRefresh = false
                            }
                            existing.state = obj.getInt("state")
                        } else {
                            needRefresh = true
                        }
                        if (needRefresh) {
                            post {
                                val itemIndex = list.indexOf(existing)
                                refreshItemAt(itemIndex)
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Applies odds pushes to genre 2 entries only. Each element that has an odds field replaces
     * the entry's odds and redraws that row.
     */
    override fun onOddsJson(body: JSONArray) {
        try {
            if (genre == 2 && list.isNotEmpty()) {
                for (i in 0 until body.length()) {
                    val obj = body.getJSONObject(i)
                    val tournamentId = obj.getLong("tournament_id")
                    list.find { it.tournament_id == tournamentId }?.let { existing ->
                        if (obj.has("odds")) {
                            existing.odds = obj.getString("odds")
                            post {
                                val itemIndex = list.indexOf(existing)
                                refreshItemAt(itemIndex)
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Applies match-clock pushes to genre 1 entries. Elements without on_time are skipped. Unlike
     * the other handlers, this one does not catch parse errors.
     */
    override fun onTimeJson(body: JSONArray) {
        if (genre == 1 && list.isNotEmpty()) {
            for (i in 0 until body.length()) {
                val obj = body.getJSONObject(i)
                val tournamentId = obj.getLong("tournament_id")
                if (obj.has("on_time")) {
                    list.find { it.tournament_id == tournamentId }?.let { existing ->
                        existing.on_time = obj.getString("on_time")
                        post {
                            val itemIndex = list.indexOf(existing)
                            refreshItemAt(itemIndex)
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onEnabled(enabled: Boolean) {
        if (enabled.not()) {
            loaded = false
            list.clear()
            adapter.notifyDataSetChanged()
        } else loadMatches()
    }

    override fun onTabChanged(type: Int) {
    }

    /**
     * type is compared with genre as text, for example "1". The event's id is matched against
     * tournament_id. is_tv is only updated while it is not already 1, and the row is redrawn at
     * once rather than posted.
     */
    override fun onEventJson(obj: JSONObject, type: String) {
        try {
            if (list.isNotEmpty() && type == genre.toString()) {
                val tournamentId = obj.getLong("id")
                list.find { it.tournament_id == tournamentId }?.let { existing ->
                    if (existing.is_tv != 1 && obj.has("is_tv")) {
                        existing.is_tv = obj.getInt("is_tv")
                        val itemIndex = list.indexOf(existing)
                        refreshItemAt(itemIndex)
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * A change in the active genre removes the row when follow is 0 or reloads the whole list when
     * follow is 1; other values are ignored. A change in the other genre only adjusts that genre's
     * counter, where any follow other than 1 counts as a removal, and then redraws the badge.
     */
    override fun onFollowChanged(tournamentId: Long, genre: Int, follow: Int) {
        if (this.genre == genre) {
            if (follow == 0) {
                removeMatchById(tournamentId)
            } else if (follow == 1) {
                loadMatches()
            }
        } else {
            if (this.genre == 1) {
                if (follow == 1) basketCount++ else basketCount--
            } else {
                if (follow == 1) footballCount++ else footballCount--
            }
            updateBadge()
        }
    }

    /**
     * Rebinds every row without changing the data, for example so that time-based content is
     * redrawn.
     */
    override fun refresh() {
        try {
            if (list.isNotEmpty()) adapter.notifyItemRangeChanged(0, list.size)
        } catch (_: Exception) {
        }
    }

    /**
     * Binds BallEntity rows for MatchCollectionView and sends unfollow taps back to the owning
     * view.
     */
    class BallListAdapter(
        private val ctx: Context, private val owner: MatchCollectionView, list: MutableList<BallEntity>
    ) : BannerAdapter<BallEntity>(ctx, list) {

        /**
         * item is nullable here. The text fields then show "null", and a tap on the follow button
         * throws at item!!.
         */
        override fun convert(helper: BannerViewHolder, item: BallEntity?) {
            helper.getTextView(R.id.tv_league).text = item?.league_name_zh
            helper.getTextView(R.id.tv_teams).text = "${item?.home_team_zh} - ${item?.away_team_zh}"
            helper.getTextView(R.id.tv_score).text = "${item?.home_score}:${item?.away_score}"
            // The unfollow request uses the genre stamped on the entry at load time.
            helper.getView(R.id.follow).setOnClickListener {
                owner.unfollowMatch(item!!.tournament_id, item.type)
            }
            helper.itemView.setOnClickListener {
                try {
                    // The match screen receives type and id as strings. Any exception from
                    // starting it is swallowed, so a failed launch does nothing.
                    ctx.startActivity<MatchActivity>(
                        "type" to item?.type.toString(),
                        "id" to item?.tournament_id.toString()
                    )
                } catch (_: Exception) {
                }
            }
        }
    }
}
