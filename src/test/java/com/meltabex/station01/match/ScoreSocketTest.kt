/*
 * Connects the app's score socket clients (the football list clients, the match-detail presenter
 * and BallSocketManager) to the match feed of the StandInRule server and checks what each hands to
 * its listener. A test waits for the client's subscription to appear in feed.inits before pushing
 * a change, so the change has a subscriber to reach. listListener records each callback as a
 * "type:payload" string in a CopyOnWriteArrayList, which await reads while callbacks add to it.
 * Each test ends by calling reConnect(false, false) or disconnect on its clients.
 */
package com.meltabex.station01.match

import app.live.LiveSocketPresenter
import app.live.socket.BallSocketManager
import app.live.socket.LiveSocketListener
import app.live.view.LiveView
import app.sports.feed.FootballListClient
import app.sports.feed.FootballLiveClient
import app.sports.feed.LiveDataListener
import com.meltabex.station01.StandInRule
import com.meltabex.station01.entity.FootBallLiveData
import com.meltabex.station01.entity.SocketOddsData
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import standin.matchFeed
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** The score socket as the match pages use it, against the stand-in's ws/match (ApiConfig.WS_URL_BACKUP). */
@RunWith(RobolectricTestRunner::class)
class ScoreSocketTest {
    @get:Rule
    val standIn = StandInRule()
    /**
     * A getter, so it reads the rule's server at use rather than at construction.
     */
    private val feed get() = standIn.server.matchFeed

    /** What the list clients hand on, as "type:payload". */
    private val lists = CopyOnWriteArrayList<String>()
    private val listListener = object : LiveDataListener {
        override fun onFootballLive(array: JSONArray) { lists += "live:$array" }
        override fun onBasketballLive(array: JSONArray) { lists += "blive:$array" }
        override fun onOdds(array: JSONArray) { lists += "odds:$array" }
        override fun onTv(tv: JSONObject, type: String) { lists += "tv$type:$tv" }
        override fun onOnTime(array: JSONArray) { lists += "on_time:$array" }
    }

    @Test
    fun theListFeedsSubscribeAndAPushedScoreReachesTheMatchTab() {
        val live = FootballLiveClient(standIn.app, listListener)
        val list = FootballListClient(standIn.app, listListener)
        standIn.await { feed.inits.containsAll(listOf("footballlive", "football_list")) }
        feed.change(3001, mapOf("home_score" to 2, "on_time" to "36'"))
        // One change gives two entries, a live one and an on_time one.
        standIn.await { lists.size == 2 }
        val score = JSONArray(lists.first { it.startsWith("live:") }.removePrefix("live:")).getJSONObject(0)
        assertEquals(3001L, score.getLong("tournament_id"))
        assertEquals(2, score.getInt("home_score"))
        assertEquals("36'", JSONArray(lists.first { it.startsWith("on_time:") }.removePrefix("on_time:")).getJSONObject(0).getString("on_time"))
        live.reConnect(false, false)
        list.reConnect(false, false)
    }

    @Test
    fun theMatchDetailFollowsAPushedMatchesMessage() {
        val shown = CopyOnWriteArrayList<String>()
        val presenter = LiveSocketPresenter(standIn.app, object : LiveView {
            override fun showOdds(oddsData: SocketOddsData) { shown += "odds:${oddsData.odds}" }
            override fun showMatchState(state: Int) { shown += "state:$state" }
            // -9 marks a missing home_score, so info0:3 shows the score came through.
            override fun matchInfo(jsonObject: JSONObject, i: Int) { shown += "info$i:${jsonObject.optInt("home_score", -9)}" }
            override fun showLiveData(tvLiveBean: FootBallLiveData.TLiveData) { shown += "text:${tvLiveBean.content}" }
        })
        presenter.connect("1", "3001")
        standIn.await { "app_fmatches_3001" in feed.inits }
        feed.change(3001, mapOf("home_score" to 3, "state" to 3, "text_live" to mapOf("time" to "52'", "content" to "进球")))
        // One matches message reaches the view as three calls, in the order info, state, text.
        standIn.await { shown.size == 3 }
        assertEquals(listOf("info0:3", "state:3", "text:进球"), shown)
        presenter.disconnect()
    }

    @Test
    fun theHeartbeatIsAnsweredAndItsPingNeverReachesTheListener() {
        val messages = CopyOnWriteArrayList<String>()
        val manager = BallSocketManager(standIn.app, "2", "3004", object : LiveSocketListener {
            override fun onSocketOpen() { messages += "open" }
            override fun onSocketMessage(msg: String) { messages += msg }
        })
        standIn.await { "app_bmatches_3004" in feed.inits }
        manager.ensureConnected()
        // pongs counts heartbeat answers; one means the manager has already replied before the
        // test sends its ping.
        standIn.await { feed.pongs.get() == 1 }
        feed.ping()
        feed.change(3004, mapOf("away_score" to 54))
        // Only open and the matches message arrive; the ping in between never reaches the
        // listener.
        standIn.await { messages.size == 2 }
        assertEquals("open", messages[0])
        assertEquals("matches", JSONObject(messages[1]).getString("type"))
        manager.reConnect(false, false)
    }

    @Test
    fun itReconnectsAfterTheServerDropsTheConnection() {
        val live = FootballLiveClient(standIn.app, listListener)
        standIn.await { feed.inits.size == 1 }
        // Closing every connection on the feed side shows up as one failure on the client.
        feed.dropAll()
        standIn.await { live.failureCount == 1 }
        // the retry is due two seconds later
        standIn.await { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); feed.inits.size == 2 }
        feed.change(3002, mapOf("state" to 1))
        standIn.await { lists.isNotEmpty() }
        // The change pushed after reconnecting is the first entry, so the new connection delivers.
        assertEquals(1, JSONArray(lists[0].removePrefix("live:")).getJSONObject(0).getInt("state"))
        live.reConnect(false, false)
    }
}
