package com.meltabex.station01.contract

import com.meltabex.station01.entity.FootBallLiveData
import org.json.JSONObject

/** A match's status page: the match and its state, and what the score socket pushes (stats and text live). */
interface MatchStatus {
    fun setMatchId(id: String?)
    fun setState(state: Int)
    fun onMatchData(json: JSONObject)
    fun onLiveData(data: FootBallLiveData.TLiveData)

    fun updateLiveJson(json: JSONObject) = onMatchData(json)
    fun updateTextLive(data: FootBallLiveData.TLiveData) = onLiveData(data)
}
