package com.meltabex.station01.module.ballInfo

import android.widget.TextView
import app.station.base.BaseFragment
import com.meltabex.station01.R
import com.meltabex.station01.contract.MatchStatus
import com.meltabex.station01.entity.FootBallLiveData
import org.json.JSONObject

/**
 * A match's status page (the room's and the match screen's "赛况" tab): its state, the latest
 * figures the score socket pushed (score, cards, corners, technical stats) and the text live,
 * newest first.
 */
open class MatchStatusFrag : BaseFragment(), MatchStatus {
    var matchId: String? = null
        private set
    private var state = 0
    private val figures = sortedMapOf<String, String>()
    private val live = ArrayList<FootBallLiveData.TLiveData>()

    override fun getLayoutId() = R.layout.frag_match_status

    override fun initView() = show()

    override fun setMatchId(id: String?) {
        matchId = id
    }

    override fun setState(state: Int) {
        this.state = state
        show()
    }

    override fun onMatchData(json: JSONObject) {
        json.keys().forEach { figures[it] = json.opt(it)?.toString().orEmpty() }
        if (json.has("state")) state = json.optInt("state")
        show()
    }

    override fun onLiveData(data: FootBallLiveData.TLiveData) {
        live.add(0, data)
        show()
    }

    private fun show() {
        val view = mView ?: return
        view.findViewById<TextView>(R.id.tvMatchState).text = when (state) { 0 -> "未开始"; -1 -> "已结束"; else -> "进行中" }
        view.findViewById<TextView>(R.id.tvMatchFigures).text =
            if (figures.isEmpty()) "暂无数据" else figures.entries.joinToString("\n") { "${it.key}: ${it.value}" }
        view.findViewById<TextView>(R.id.tvTextLive).text = live.joinToString("\n") { "${it.time.orEmpty()} ${it.content.orEmpty()}" }
    }
}

/** The football status page. */
class MatchFootStatusFrag : MatchStatusFrag()

/** The basketball status page. */
class MatchBasketStatusFrag : MatchStatusFrag()
