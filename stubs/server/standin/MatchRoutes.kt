// Stands in for the backend's matches: the leagues of the league filter, match follows, and the score
// websocket (ApiConfig.WS_URL_BACKUP = ws/match) with its init/task ids, heartbeat and score pushes.
package standin

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import java.util.Calendar
import java.util.Timer
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.timer

fun StandIn.matches() {
    // leagues with matches on ?day= (y-M-d as the app writes it; empty: every day), num = their matches,
    // hot = football level 1 / basketball is_hot 1, list = by first letter
    get("football_score_league") { call -> ok(leagues(1, call.query("day"))) }
    get("basketball_score_league") { call -> ok(leagues(2, call.query("day"))) }
    post("set_match_follow") { call ->
        signedIn(call) { user ->
            val id = call.form("tournament_id")?.toLongOrNull()
            val match = state.find("matches", "tournament_id", id) ?: return@signedIn fail(404, "比赛不存在")
            val follows = state.table("follows")
            follows.removeIf { it["uid"] == user["uid"] && it.getLong("tournament_id") == id }
            if (call.form("is_follow") == "1")
                follows += JSONObject(mapOf("uid" to user["uid"], "tournament_id" to id, "genre" to match.getIntValue("tournament_type")))
            ok()
        }
    }
    get("get_match_follow_list") { call ->
        signedIn(call) { user ->
            val genre = call.query("genre")?.toIntOrNull()
            val ids = state.table("follows").filter { it["uid"] == user["uid"] }.map { it.getLong("tournament_id") }
            ok(state.table("matches").filter { it.getIntValue("tournament_type") == genre && it.getLong("tournament_id") in ids }
                .map { JSONObject(HashMap(it)).fluentPut("match_time_int", (startOf(it).timeInMillis / 1000).toInt()) })
        }
    }
    // a match's detail: the match, its first anchor's room, is_follow / is_friend of the caller; more = its anchors
    get("get_public_anchor") { call ->
        val id = call.query("tournament_id")
        val match = state.find("matches", "tournament_id", id) ?: return@get fail(404, "比赛不存在")
        val anchors = state.table("anchors").filter { it.getString("tournament_id") == id }
            .map { JSONObject(it.mapValues { (_, v) -> if (v is String) v.replace("{base}", base) else v }) }
        val detail = JSONObject(HashMap(match)).fluentPut("match_time_int", (startOf(match).timeInMillis / 1000).toInt())
            .fluentPut("league_name", match.getString("league_name_zh"))
            .fluentPut("analysis_url", "${base}analysis/$id").fluentPut("lineup_url", "${base}analysis/$id")
            .fluentPut("is_follow", if (state.table("follows").any { it["uid"] == call.uid && it.getString("tournament_id") == id }) 1 else 0)
        anchors.firstOrNull()?.let { a ->
            listOf("room_id", "member_id", "uid", "nickname").forEach { detail[it] = a[it] }
            detail["is_friend"] = if (areFriends(call.uid, a.getString("uid"))) 1 else 0
        }
        ok(mapOf("data" to detail, "more" to anchors))
    }
    socket("ws/match") { matchFeed.listener() }
}

private fun StandIn.leagues(genre: Int, day: String?): Map<String, Any> {
    val counts = state.table("matches")
        .filter { it.getIntValue("tournament_type") == genre && (day.isNullOrEmpty() || dayOf(it) == day) }
        .groupingBy { it.getLong("league_id") }.eachCount()
    val rows = state.table("leagues").filter { it.getIntValue("genre") == genre && it.getLong("league_id") in counts }
        .map { JSONObject(it + ("num" to counts[it.getLong("league_id")])) }
    // copies: a row sent twice would go out as a fastjson $ref
    val hot = rows.filter { if (genre == 1) it.getIntValue("level") == 1 else it.getIntValue("is_hot") == 1 }.map { JSONObject(HashMap(it)) }
    return mapOf("hot" to hot, "list" to rows.groupBy { it.getString("letter") }.toSortedMap())
}

/** A seed match's start: its day (days from today) at its time (H:mm). */
private fun startOf(match: JSONObject): Calendar = Calendar.getInstance().apply {
    add(Calendar.DAY_OF_YEAR, match.getIntValue("day"))
    val (h, m) = match.getString("time").split(":").map { it.toInt() }
    set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m); set(Calendar.SECOND, 0)
}

private fun dayOf(match: JSONObject): String = startOf(match).run {
    "${get(Calendar.YEAR)}-${get(Calendar.MONTH) + 1}-${get(Calendar.DAY_OF_MONTH)}"
}

private val feeds = WeakHashMap<StandIn, MatchFeed>()

/** The score sockets of this stand-in; tests and the start runner change matches through it. */
val StandIn.matchFeed: MatchFeed get() = synchronized(feeds) { feeds.getOrPut(this) { MatchFeed(this) } }

/**
 * The open score sockets, each subscribed to the task of its init message {"type":"init","task_id":..}:
 * footballlive / basketballlive (the lists: live, tv, odds), football_list (on_time), app_fmatches_<id> /
 * app_bmatches_<id> (one match: matches, text_live/btlive, ftechnicals/btechnicals, odds). Every
 * message is {"type":..,"result":..}. Heartbeat: {"type":"ping"} every 15 s, and as the answer to the
 * app's {"init":"pong"}.
 */
class MatchFeed(private val server: StandIn) {
    private class Sub(val ws: WebSocket) {
        @Volatile var task: String? = null
    }

    private val subs = CopyOnWriteArrayList<Sub>()
    private var heartbeat: Timer? = null

    /** The task ids of all init messages received, in order. */
    val inits = CopyOnWriteArrayList<String>()

    /** How many {"init":"pong"} heartbeats the app sent. */
    val pongs = AtomicInteger()

    fun listener() = object : WebSocketListener() {
        private var sub: Sub? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            sub = Sub(webSocket).also { subs += it }
            synchronized(this@MatchFeed) { if (heartbeat == null) heartbeat = timer(daemon = true, initialDelay = PERIOD, period = PERIOD) { ping() } }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSON.parseObject(text)
            when {
                msg["type"] == "init" -> msg.getString("task_id").let { sub?.task = it; inits += it }
                msg["init"] == "pong" -> { pongs.incrementAndGet(); webSocket.send(PING) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() {
            subs.remove(sub)
            synchronized(this@MatchFeed) { if (subs.isEmpty()) heartbeat?.cancel().also { heartbeat = null } }
        }
    }

    /** Sends the heartbeat to every open socket now. */
    fun ping() = subs.forEach { it.ws.send(PING) }

    /** Drops every open socket without a close handshake, as a lost connection does (closes its TCP stream). */
    fun dropAll() = subs.forEach { sub ->
        (RealWebSocket::class.java.getDeclaredField("streams").apply { isAccessible = true }.get(sub.ws) as RealWebSocket.Streams?)?.source?.close()
    }

    fun push(task: String, type: String, result: Any?) {
        val text = JSON.toJSONString(mapOf("type" to type, "result" to result))
        subs.filter { it.task == task }.forEach { it.ws.send(text) }
    }

    /**
     * Changes seed match [id] (fields of matches.json, shared with the tabs' match lists; "technicals": an object, "text_live": one
     * {time, content} entry) and pushes the change to the sockets of its list and of the match itself.
     */
    fun change(id: Long, changes: Map<String, Any?>) {
        val row = synchronized(server.state) {
            server.state.find("matches", "tournament_id", id)!!.apply {
                putAll(changes - "text_live")
                changes["text_live"]?.let { put("tlive", (getJSONArray("tlive") ?: JSONArray()).apply { add(it) }) }
            }
        }
        val football = row.getIntValue("tournament_type") == 1
        val list = if (football) "footballlive" else "basketballlive"
        val detail = (if (football) "app_fmatches_" else "app_bmatches_") + id
        val scores = changes - OWN_MESSAGES
        if (scores.isNotEmpty()) push(detail, "matches", scores)
        (scores - "on_time").takeIf { it.isNotEmpty() }?.let { push(list, "live", listOf(it + ("tournament_id" to id))) }
        changes["on_time"]?.let { if (football) push("football_list", "on_time", listOf(mapOf("tournament_id" to id, "on_time" to it))) }
        changes["is_tv"]?.let { push(list, "tv", mapOf("id" to id, "is_tv" to it)) }
        changes["odds"]?.let {
            if (!football) push(list, "odds", listOf(mapOf("tournament_id" to id, "odds" to it)))
            push(detail, "odds", mapOf("tournament_id" to id, "odds" to it))
        }
        changes["technicals"]?.let { push(detail, if (football) "ftechnicals" else "btechnicals", it) }
        changes["text_live"]?.let { push(detail, if (football) "text_live" else "btlive", it) }
    }

    private companion object {
        const val PING = "{\"type\":\"ping\"}"
        const val PERIOD = 15_000L
        val OWN_MESSAGES = setOf("is_tv", "odds", "technicals", "text_live")
    }
}
