/*
 * Shows the user's reserved matches in a RecyclerView and lets them cancel a reservation. initData
 * builds an adapter over the shared liveBeans list, attaches a date-grouping decoration and
 * requests the list. loadList fills liveBeans from the grouped "appointment/list" response and
 * tags each match with its group date. cancelReservation posts to "appointment" and drops the
 * match when the reply code is 200. Because liveBeans backs both the adapter and the decoration,
 * every change to it is followed by notifyDataSetChanged.
 */
package com.meltabex.station01.module.user

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.mob.pushsdk.MobPush
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.live.LiveListData
import com.meltabex.station01.entity.live.LiveListData.LiveBean
import com.meltabex.station01.module.ballInfo.BallInfoActivity
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.LiveUserView
import com.meltabex.station01.R.color as Colors
import com.meltabex.station01.R.drawable as Drawables
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes
import common.app.main.decoration.GroupItemDecoration
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import com.meltabex.station01.upload.ResponseUtil
import app.upload.ResultCallback
import app.util.TimeUtil
import app.common.util.system.device.NetworkUtil
import kotlinx.android.synthetic.main.activity_user_reserve.*
import okhttp3.FormBody
import org.jetbrains.anko.startActivity

class UserReserveActivity : BaseAct() {
    private lateinit var adapter: BaseItemAdapter<LiveBean>
    /**
     * Passed by reference to the adapter and read by the decoration, so it is cleared and refilled
     * in place rather than replaced; the views only refresh after notifyDataSetChanged.
     */
    private val liveBeans by lazy { ArrayList<LiveBean>() }

    override fun getLayoutId(): Int = LayoutRes.activity_user_reserve

    override fun initData() {
        // initListener reads this lateinit adapter, so it relies on initData having assigned it
        // first.
        adapter = object : BaseItemAdapter<LiveBean>(this, LayoutRes.item_user_reserve, liveBeans) {
            // 主播视图宽度：屏幕宽度减去 20dp 后按 5.5 个平分
            private val itemWidth = ((NetworkUtil.getScreenWidth(context) -
                    NetworkUtil.dp2px(context, 20f)) / 5.5).toInt()

            @SuppressLint("SetTextI18n")
            override fun convert(holder: BannerViewHolder, item: LiveBean) {
                // The selected state and the label at the next assignment both follow
                // is_reservation == 1, so a reserved row shows "已约" with its selected look.
                holder.getView(Ids.tv_reserve).isSelected = item.is_reservation == 1
                // The reserve button appears only for matches that have not started (state 0).
                holder.getView(Ids.tv_reserve).visibility =
                    if (item.state == 0)
                        View.VISIBLE
                    else
                        View.GONE
                holder.getView(Ids.view_extra).visibility = View.GONE
                holder.getTextView(Ids.tv_reserve).text =
                    if (item.is_reservation == 1) "已约" else "预约"
                holder.getTextView(Ids.tv_home_team).text = item.home_team_zh
                holder.getTextView(Ids.tv_away_team).text = item.away_team_zh
                // Only tournament_type "1" shows corners and cards. Both branches set every one of
                // these views' visibility because holders are recycled and would otherwise keep
                // the previous row's state.
                if (item.tournament_type == "1") {
                    holder.getTextView(Ids.tv_corner).visibility = View.VISIBLE
                    // A card count is shown only when it is above zero; for example, home_red 0
                    // and home_yellow 2 shows just the yellow badge with "2".
                    holder.getTextView(Ids.tv_home_red).visibility =
                        if (item.home_red > 0) View.VISIBLE else View.GONE
                    holder.getTextView(Ids.tv_home_yellow).visibility =
                        if (item.home_yellow > 0) View.VISIBLE else View.GONE
                    holder.getTextView(Ids.tv_away_red).visibility =
                        if (item.away_red > 0) View.VISIBLE else View.GONE
                    holder.getTextView(Ids.tv_away_yellow).visibility =
                        if (item.away_yellow > 0) View.VISIBLE else View.GONE
                    holder.getTextView(Ids.tv_corner).text =
                        "角球: ${item.home_corner}" +
                                "-${item.away_corner}"
                    holder.getTextView(Ids.tv_home_red).text = item.home_red.toString()
                    holder.getTextView(Ids.tv_away_red).text = item.away_red.toString()
                    holder.getTextView(Ids.tv_home_yellow).text =
                        item.home_yellow.toString()
                    holder.getTextView(Ids.tv_away_yellow).text =
                        item.away_yellow.toString()
                } else {
                    holder.getTextView(Ids.tv_corner).visibility = View.GONE
                    holder.getTextView(Ids.tv_home_yellow).visibility = View.GONE
                    holder.getTextView(Ids.tv_home_red).visibility = View.GONE
                    holder.getTextView(Ids.tv_away_yellow).visibility = View.GONE
                    holder.getTextView(Ids.tv_away_red).visibility = View.GONE
                }
                // The placeholder depends on tournament_type: "1" and "2" get their own team icon,
                // and any other value gets the default.
                Glide.with(context).load(item.home_logo).apply(
                    RequestOptions()
                        .placeholder(
                            if (item.tournament_type == "1")
                                Drawables.ic_team_type1
                            else if (item.tournament_type == "2")
                                Drawables.ic_team_type2
                            else Drawables.ic_team_default
                        )
                ).into(
                    holder.getImageView(
                        Ids.iv_home_logo
                    )
                )
                Glide.with(context).load(item.away_logo).apply(
                    RequestOptions().placeholder(
                        if (item.tournament_type == "1")
                            Drawables.ic_team_type1
                        else if (item.tournament_type == "2")
                            Drawables.ic_team_type2
                        else Drawables.ic_team_default
                    )
                ).into(holder.getImageView(Ids.iv_away_logo))
                holder.getTextView(Ids.tv_league).text = item.league_name_zh
                // Color.parseColor throws on a malformed or missing color string, and any
                // exception here falls back to the league_default color.
                try {
                    holder.getTextView(Ids.tv_league).setTextColor(
                        Color.parseColor(item.color)
                    )
                } catch (e: Exception) {
                    holder.getTextView(Ids.tv_league).setTextColor(
                        ContextCompat.getColor(this@UserReserveActivity, Colors.league_default)
                    )
                }
                // Any state of zero or below shows "VS"; only a positive state shows the score,
                // e.g. "2-1".
                holder.getTextView(Ids.tv_score).text =
                    if (item.state == 0 || item.state <= 0)
                        "VS"
                    else
                        "${item.home_score}-${item.away_score}"
                holder.getTextView(Ids.tv_match_time).text =
                    TimeUtil.format(item.match_time_int)
                // State 0 maps to "未开始" with the not-started color, a positive state to "直播中", and
                // a negative one to "完赛". Both nonzero cases use red text and show view_started.
                holder.getTextView(Ids.tv_state).text =
                    if (item.state == 0)
                        "未开始"
                    else if (item.state > 0) "直播中" else "完赛"
                holder.getTextView(Ids.tv_state).setTextColor(
                    if (item.state == 0)
                        ContextCompat.getColor(this@UserReserveActivity, Colors.state_not_started)
                    else
                        Color.parseColor("#ff0000")
                )
                holder.getView(Ids.view_started).visibility =
                    if (item.state != 0) View.VISIBLE else View.GONE
                // Cleared first because a recycled holder still contains the previous row's anchor
                // views.
                holder.getViewGroup(Ids.ll_anchor).removeAllViews()
                // With a null or empty anchor list, a single LiveUserView is added with a null
                // anchor so the strip is never empty.
                if (item.anchor == null || item.anchor.isEmpty()) {
                    val params = LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT)
                    holder.getViewGroup(Ids.ll_anchor).addView(
                        LiveUserView(context, null, item),
                        params
                    )
                } else {
                    // Every anchor gets itemWidth. With a 1080px screen and 20dp = 60px, (1080 -
                    // 60) / 5.5 = 185.45, truncated to 185px, so about five and a half fit across.
                    val params = LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT)
                    item.anchor.forEach {
                        holder.getViewGroup(Ids.ll_anchor).addView(
                            LiveUserView(context, it, item),
                            params
                        )
                    }
                }
                // The click handler calls cancelReservation regardless of the current
                // is_reservation value.
                holder.getView(Ids.tv_reserve).setOnClickListener {
                    cancelReservation(item)
                }

            }
        }
        recycler_view.adapter = adapter
        // Each position's group title is the date stored on the bean by loadList, so rows with the
        // same date share one header.
        val decoration = object : GroupItemDecoration(this) {
            override fun getGroupName(position: Int): String {
                return liveBeans[position].getDecorationTitle()
            }
        }
        decoration.setBgColor(ContextCompat.getColor(this, Colors.decoration_bg))
        decoration.setTextColor(ContextCompat.getColor(this, Colors.decoration_text))
        recycler_view.addItemDecoration(decoration)
        loadList(0)
        trans_layout.setEmptyView(Drawables.ic_empty, "暂无预约")
    }

    override fun initListener() {
        rl_back.setOnClickListener {
            finish()
        }
        // A row without anchors only shows a toast. Otherwise the first anchor's member_id and url
        // are passed along with the match type, id and state.
        adapter.setOnItemClickListener { view, position ->
            if (liveBeans[position].anchor == null || liveBeans[position].anchor.isEmpty()) {
                showToast("暂无直播")
            } else {
                startActivity<BallInfoActivity>(
                    "type" to liveBeans[position].tournament_type, "id" to liveBeans[position].tournament_id,
                    "state" to liveBeans[position].state, "memberId" to liveBeans[position].anchor[0].member_id,
                    "url" to liveBeans[position].anchor[0].url
                )
            }
        }
        // Pull-to-refresh and the reload button both refetch the whole list.
        swipe_refresh.setOnRefreshListener { loadList(0) }
        trans_layout.findViewById<View>(Ids.tv_reload).setOnClickListener { loadList(0) }
    }

    override fun initLayoutManager() {
        recycler_view.layoutManager = LinearLayoutManager(this)
    }

    /**
     * 加载预约列表
     */
    fun loadList(type: Int) {
        // onSuccess parses the data, while onFailure only resets the refresh state and checks
        // connectivity.
        OkClientHelper.get(this, "appointment/list", LiveListData::class.java,
            object : ResultCallback {
                // The result is cast straight to LiveListData, so a result of another type throws
                // ClassCastException here.
                override fun onSuccess(result: Any?) {
                    val data = result as LiveListData
                    // Clearing first keeps a refresh from duplicating rows.
                    liveBeans.clear()
                    // Flattens date groups into one list. For example, two dates with two matches
                    // each yield four beans, the first two titled with the first date.
                    data.getData()?.match_list?.forEach { matchEntity ->
                        if (matchEntity.list != null && matchEntity.list.isNotEmpty()) {
                            matchEntity.list.forEach {
                                it.setDecorationTitle(matchEntity.date)
                                liveBeans.add(it)
                            }
                        }
                    }
                    if (liveBeans.isEmpty()) {
                        trans_layout.showEmpty()
                    } else {
                        trans_layout.showContent()
                    }
                    adapter.notifyDataSetChanged()
                    // Stopped only after the adapter is notified, so the spinner ends once the new
                    // rows are bound.
                    swipe_refresh.isRefreshing = false
                }

                override fun onFailure(result: Any?) {
                    // This callback leaves liveBeans untouched; it only stops the spinner and,
                    // when the network check fails, shows the error view.
                    swipe_refresh.isRefreshing = false
                    if (!NetworkUtil.isNetworkConnected(this@UserReserveActivity)) {
                        trans_layout.showError()
                    }
                }
            })
    }

    /**
     * 取消预约
     */
    private fun cancelReservation(bean: LiveBean) {
        trans_layout.showLoading()
        // Sends opt_type "0" with the match's tournament_id and tournament_type.
        OkClientHelper.post(
            this, "appointment", FormBody.Builder().add("opt_type", "0")
                .add("tournament_id", bean.tournament_id)
                .add("tournament_type", bean.tournament_type).build(),
            BaseResData::class.java, object : ResultCallback {
                override fun onFailure(any: Any?) {
                    trans_layout.showContent()
                    showToast(ResponseUtil.getMessage(any))
                }

                override fun onSuccess(result: Any?) {
                    trans_layout.showContent()
                    // A reply code other than 200 leaves the list unchanged and shows the server's
                    // msg.
                    val data = result as BaseResData
                    if (data.code == 200) {
                        // remove(Object) drops the first element equal to bean, which is the same
                        // instance the row was bound with.
                        liveBeans.remove(bean)
                        adapter.notifyDataSetChanged()
                        if (liveBeans.isEmpty()) {
                            trans_layout.showEmpty()
                        }
                        // Removes this device's push tag "prod_m_" plus the tournament id,
                        // matching the cancelled reservation.
                        MobPush.deleteTags(arrayOf("prod_m_" + bean.tournament_id))
                    } else {
                        showToast(data.msg)
                    }
                }
            })
    }
}
