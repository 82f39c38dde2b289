/*
 * Backs an expandable list with date groups, each holding its match rows. Views are reused through
 * convertView, so every field and listener is set again on each bind. A reserve tap asks the
 * server first and changes the shared item only after a 200 reply, so the row, the list and other
 * subscribers all see the same value.
 */
package com.meltabex.station01.module.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import android.widget.Toast
import app.upload.ResultCallback
import com.meltabex.station01.R
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.live.LiveListData.LiveBean
import com.meltabex.station01.entity.live.LiveListData.LiveMatchEntity
import com.meltabex.station01.event.MatchBookEvent
import com.meltabex.station01.module.match.MatchActivity
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.upload.ResponseUtil
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

/**
 * The rows of a live list page: one group per date, one row per match (league, time, teams, score
 * once started, state); a row opens MatchActivity ("type", "id"). A match not started yet has a
 * reserve button: `appointment` (opt_type 1 reserves, 0 releases), then MatchBookEvent tells the
 * other pages.
 */
class BallAdapter(private val context: Context, private val data: ArrayList<LiveMatchEntity>) : BaseExpandableListAdapter() {

    override fun getGroupCount() = data.size

    /**
     * A group whose list is null counts as having no rows.
     */
    override fun getChildrenCount(groupPosition: Int) = data[groupPosition].list?.size ?: 0

    override fun getGroup(groupPosition: Int): LiveMatchEntity = data[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): LiveBean = data[groupPosition].list!![childPosition]

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    /**
     * Child ids repeat across groups because each group starts at 0, and hasStableIds returns
     * false, so the list does not rely on them.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun hasStableIds() = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_ball_group, parent, false)
        val group = getGroup(groupPosition)
        // A group with 3 matches reads as the date, two spaces and 3场; a null date leaves just the
        // spaces and the count.
        view.findViewById<TextView>(R.id.tv_group_date).text = "${group.date ?: ""}  ${getChildrenCount(groupPosition)}场"
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_ball_match, parent, false)
        val item = getChild(groupPosition, childPosition)
        view.findViewById<TextView>(R.id.tv_league).apply {
            text = item.league_name_zh
            // A null or unparseable color string makes parseColor throw, and runCatching turns
            // that into gray.
            setTextColor(runCatching { Color.parseColor(item.color) }.getOrDefault(Color.GRAY))
        }
        view.findViewById<TextView>(R.id.tv_match_time).text = item.match_time
        view.findViewById<TextView>(R.id.tv_home_team).text = item.home_team_zh
        view.findViewById<TextView>(R.id.tv_away_team).text = item.away_team_zh
        // Live matches (positive state) and finished ones (-1) show the home-away score, such as
        // 2-1; state 0, and any negative other than -1, show VS.
        view.findViewById<TextView>(R.id.tv_score).text = if (item.state > 0 || item.state == -1) "${item.home_score}-${item.away_score}" else "VS"
        view.findViewById<TextView>(R.id.tv_state).text = when {
            item.state == 0 -> "未开始"
            item.state > 0 -> item.on_time?.takeIf { it.isNotEmpty() } ?: "直播中"
            else -> "完赛"
        }
        view.findViewById<TextView>(R.id.tv_reserve).apply {
            // Only matches that have not started get the button, and both its selected state and
            // its label follow is_reservation == 1.
            visibility = if (item.state == 0) View.VISIBLE else View.GONE
            isSelected = item.is_reservation == 1
            text = if (item.is_reservation == 1) "已约" else "预约"
            setOnClickListener { reserve(item) }
        }
        // A tap on the row outside the reserve button opens the match, with the row's type and id
        // as extras.
        view.setOnClickListener { context.startActivity<MatchActivity>("type" to item.tournament_type, "id" to item.tournament_id) }
        return view
    }

    private fun reserve(item: LiveBean) {
        // The request asks for the opposite of the current state: a reserved item (1) sends
        // opt_type 0, and anything else sends 1.
        val value = if (item.is_reservation == 1) 0 else 1
        val body = FormBody.Builder().add("opt_type", value.toString())
            .add("tournament_id", item.tournament_id ?: "").add("tournament_type", item.tournament_type ?: "").build()
        OkClientHelper.post(context, "appointment", body, BaseResData::class.java, object : ResultCallback {
            override fun onSuccess(result: Any?) {
                val reply = result as BaseResData
                // The item changes only after the server accepts, so a rejected or failed request
                // leaves the button as it was; the event carries the new value.
                if (reply.code == 200) {
                    item.is_reservation = value
                    notifyDataSetChanged()
                    EventBus.getDefault().post(MatchBookEvent(item.tournament_type ?: "", item.tournament_id ?: "", value))
                } else {
                    Toast.makeText(context, reply.msg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(error: Any?) {
                Toast.makeText(context, ResponseUtil.getMessage(error), Toast.LENGTH_SHORT).show()
            }
        })
    }
}
