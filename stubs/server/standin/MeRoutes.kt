// Stands in for the backend's endpoints of the user's own screens: feedback, the user's custom
// emoji (list, delete; create is in ChatRoutes.kt), the reserved matches grouped by day.
package standin

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

fun StandIn.me() {
    post("feedback") { call ->
        signedIn(call) { user ->
            if (call.form("content").isNullOrBlank()) return@signedIn fail(400, "请输入您的建议")
            state.table("feedbacks") += JSONObject(mapOf("uid" to user["uid"], "content" to call.form("content"),
                "contact" to call.form("contact"), "imgs" to JSON.parseArray(call.form("imgs") ?: "[]")))
            ok()
        }
    }
    get("user/emo/list") { call -> signedIn(call) { user -> ok(state.table("emoji").filter { it["uid"] == user["uid"] }.reversed()) } }
    post("user/emo/delete") { call ->
        signedIn(call) { user ->
            val ids = call.form("emo_ids").orEmpty().split(",").filter { it.isNotEmpty() }
            if (ids.isEmpty()) return@signedIn fail(400, "请选择要删除的表情")
            state.table("emoji").removeIf { it["uid"] == user["uid"] && it.getString("id") in ids }
            ok()
        }
    }
    // one group per day (today + day of the seed row), the day's reserved matches by start time
    get("appointment/list") { call ->
        signedIn(call) { user ->
            val booked = state.table("appointments").filter { it["uid"] == user["uid"] }.map { it.getString("tournament_id") }
            val groups = state.table("matches").filter { it.getString("tournament_id") in booked }
                .groupBy { it.getIntValue("day") }.toSortedMap().map { (offset, rows) ->
                    val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }
                    val list = rows.map { row -> liveRow(row, day, booked).fluentPut("anchor", anchorsOf(row.getString("tournament_id"))) }
                    mapOf("date" to SimpleDateFormat("M月d日", Locale.CHINA).format(day.time), "list" to list.sortedBy { it.getIntValue("match_time_int") })
                }
            ok(mapOf("match_list" to groups))
        }
    }
}

/** The anchors streaming the match (table anchors), as a match row lists them. */
private fun StandIn.anchorsOf(tournamentId: String) = state.table("anchors").filter { it.getString("tournament_id") == tournamentId }
    .map { JSONObject(it).fluentPut("url", it.getString("url")?.replace("{base}", base)) }
