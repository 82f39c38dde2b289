package com.meltabex.station01.live.socket

import org.json.JSONArray
import org.json.JSONObject

/**
 * A page of the match tab: told of the score socket's pushes and of the tab's changes. The match
 * tab calls it by the names of the right column, one-line aliases of the left.
 */
interface BallListener {
    /** football "live" */
    fun onLiveJson(body: JSONArray)
    /** basketball "live" */
    fun onScoreJson(body: JSONArray)
    fun onOddsJson(body: JSONArray)
    fun onTimeJson(body: JSONArray)
    /** "tv" of sport [type] ("1" football, "2" basketball) */
    fun onEventJson(obj: JSONObject, type: String)
    fun onFollowChanged(tournamentId: Long, genre: Int, follow: Int)
    fun onEnabled(enabled: Boolean)
    fun onTabChanged(type: Int)
    fun refresh()

    /** the tab is (not) the one shown */
    fun setTypeSeven(shown: Boolean) {}
    /** today is another day */
    fun onDateChanged() {}
    /** the league filter of Score_ext changed */
    fun onFilterChanged() {}

    fun onFootballLive(body: JSONArray) = onLiveJson(body)
    fun onBasketballLive(body: JSONArray) = onScoreJson(body)
    fun onOdds(body: JSONArray) = onOddsJson(body)
    fun onOnTime(body: JSONArray) = onTimeJson(body)
    fun onTv(obj: JSONObject, type: String) = onEventJson(obj, type)
    fun onAttentionChanged(tournamentId: Long, genre: Int, follow: Int) = onFollowChanged(tournamentId, genre, follow)
    fun setLoggedIn(enabled: Boolean) = onEnabled(enabled)
    fun onPageChanged(position: Int) = onTabChanged(position)
}
