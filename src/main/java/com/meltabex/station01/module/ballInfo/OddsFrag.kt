package com.meltabex.station01.module.ballInfo

import android.widget.TextView
import app.station.base.BaseFragment
import com.meltabex.station01.R
import com.meltabex.station01.entity.SocketOddsData

/** A match's odds page: the latest odds the score socket pushed for this match. */
class OddsFrag : BaseFragment() {
    private var id: String? = null
    private var type: String? = null
    private var odds: String? = null

    override fun getLayoutId() = R.layout.frag_odds

    override fun initView() = show()

    fun setMatch(id: String?, type: String?) {
        this.id = id
        this.type = type
    }

    fun setMatchInfo(id: String?, type: String?) = setMatch(id, type)

    /** Odds of another match are left out. */
    fun updateOdds(data: SocketOddsData) {
        if (data.tournament_id.toString() != id) return
        odds = data.odds
        show()
    }

    private fun show() {
        mView?.findViewById<TextView>(R.id.tvOdds)?.text = odds ?: "暂无数据"
    }
}
