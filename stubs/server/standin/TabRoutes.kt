// Stands in for the backend's endpoints behind the main screen's tabs: the live match lists by day
// (match_lists/<key>) and reservations (appointment), the recorded videos (videos/cate,
// videos/<cate>?page=, videos/detail/<id>), media files (media/<name>) and the news (news/...).
package standin

import com.alibaba.fastjson.JSONObject
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Days the live lists cover, today first. */
const val LIVE_DAYS = 5
const val VIDEO_PAGE_SIZE = 10

fun StandIn.tabs() {
    // key 99: every match; any other key: the matches of that tournament_type (1 football, 2 basketball, 3 other)
    get("match_lists/{key}") { call ->
        val key = call.params["key"]
        val booked = call.uid?.let { uid -> state.table("appointments").filter { it["uid"] == uid }.map { it.getString("tournament_id") } }.orEmpty()
        val days = (0 until LIVE_DAYS).map { offset -> Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) } }
        val dates = days.map { SimpleDateFormat("M月d日", Locale.CHINA).format(it.time) }
        val matchList = days.indices.map { offset ->
            val list = state.table("matches").filter { it.getIntValue("day") == offset && (key == "99" || it.getString("tournament_type") == key) }
                .map { liveRow(it, days[offset], booked) }.sortedBy { it.getIntValue("match_time_int") }
            mapOf("date" to dates[offset], "list" to list)
        }
        ok(mapOf("date_list" to days.mapIndexed { i, day -> mapOf("date" to dates[i], "week" to SimpleDateFormat("EEEE", Locale.CHINA).format(day.time)) },
            "match_list" to matchList))
    }
    post("appointment") { call ->
        signedIn(call) { user ->
            val id = call.form("tournament_id")
            when {
                state.find("matches", "tournament_id", id) == null -> fail(400, "赛事不存在")
                call.form("opt_type") == "1" -> {
                    if (state.table("appointments").none { it["uid"] == user["uid"] && it["tournament_id"] == id })
                        state.table("appointments") += JSONObject(mapOf("uid" to user["uid"], "tournament_id" to id, "tournament_type" to call.form("tournament_type")))
                    ok()
                }
                else -> {
                    state.table("appointments").removeIf { it["uid"] == user["uid"] && it["tournament_id"] == id }
                    ok()
                }
            }
        }
    }

    get("videos/cate") { ok(state.table("video_cates")) }
    get("videos/detail/{id}") { call ->
        val list = state.table("videos").filter { it.getString("match_id") == call.params["id"] && it.getString("video_type") == call.query("type") }
        if (list.isEmpty()) fail(404, "录像不存在") else ok(mapOf("list" to list, "count" to list.size, "next" to 0))
    }
    // page 1 is the first; next is 1 while more pages follow
    get("videos/{cate}") { call ->
        val cate = call.params["cate"]
        val rows = state.table("videos").filter { cate == "qb" || it.getString("cate") == cate }
        val page = (call.query("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val list = rows.drop((page - 1) * VIDEO_PAGE_SIZE).take(VIDEO_PAGE_SIZE)
        ok(mapOf("list" to list, "count" to rows.size, "next" to if (page * VIDEO_PAGE_SIZE < rows.size) 1 else 0))
    }
    // a media file of the table "media" {name, size, type}: that many bytes of its type
    get("media/{name}") { call ->
        val file = state.find("media", "name", call.params["name"])
        if (file == null) StandIn.json(404, fail(404, "no such file"))
        else MockResponse().setHeader("Content-Type", file.getString("type")).setBody(Buffer().write(ByteArray(file.getIntValue("size"))))
    }

    get("news/detail/{id}") { call ->
        val news = state.find("news", "id", call.params["id"])
        if (news == null) fail(404, "资讯不存在") else ok(newsRow(news, call.uid))
    }
    get("news/related/{id}") { call ->
        val news = state.find("news", "id", call.params["id"])
        ok(state.table("news").filter { news != null && it !== news && it["cate"] == news["cate"] }.map { newsRow(it, call.uid) })
    }
    post("news/like") { call ->
        signedIn(call) { user ->
            val id = call.form("id")
            val likes = state.table("news_likes")
            when {
                state.find("news", "id", id) == null -> fail(404, "资讯不存在")
                likes.removeIf { it["news_id"] == id && it["uid"] == user["uid"] } -> ok(mapOf("likes" to "0"))
                else -> {
                    likes += JSONObject(mapOf("news_id" to id, "uid" to user["uid"]))
                    ok(mapOf("likes" to "1"))
                }
            }
        }
    }
}

/** A seeded match as the lists show it: its day's date, kick-off time and the caller's reservation. */
internal fun liveRow(row: JSONObject, day: Calendar, booked: List<String>): JSONObject {
    val (h, m) = row.getString("time").split(":").map { it.toInt() }
    val start = (day.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m); set(Calendar.SECOND, 0) }
    return JSONObject(row).fluentPut("match_time", row.getString("time"))
        .fluentPut("match_time_int", (start.timeInMillis / 1000).toInt())
        .fluentPut("is_reservation", if (row.getString("tournament_id") in booked) 1 else 0)
}

/** A news item with its author, like count (is_like) and whether [uid] likes it (likes.likes "1"). */
private fun StandIn.newsRow(news: JSONObject, uid: String?): JSONObject {
    val likes = state.table("news_likes").filter { it["news_id"] == news["id"] }
    val author = state.find("users", "uid", news["member_id"])
    return JSONObject(news).fluentPut("memberid", mapOf("nickname" to author?.getString("nickname"), "face" to author?.getString("avatar")))
        .fluentPut("is_like", likes.size.toString())
        .fluentPut("likes", mapOf("likes" to if (likes.any { it["uid"] == uid }) "1" else "0"))
}
