// Stands in for the backend's recommend tab (new_index): banner items (table banners), the hot matches
// of today (table matches, is_hot 1) and the recommended live rooms (table anchors) and replays (table replays).
package standin

import com.alibaba.fastjson.JSONObject
import java.util.Calendar

fun StandIn.recommend() {
    get("new_index") {
        val today = Calendar.getInstance()
        val hot = state.table("matches").filter { it.getIntValue("day") == 0 && it.getIntValue("is_hot") == 1 }.map { match ->
            val anchor = state.table("anchors").firstOrNull { it["tournament_id"] == match["tournament_id"] }
            liveRow(match, today, emptyList()).fluentPut("type", match["tournament_type"]).fluentPut("video_type", 0)
                .fluentPut("member_id", anchor?.get("member_id")).fluentPut("url", anchor?.getString("url")?.replace("{base}", base))
        }
        val rooms = state.table("anchors").map { roomItem(it) }
        val banner = state.table("banners").map { row ->
            val anchor = row.getString("member_id")?.let { state.find("anchors", "member_id", it) }
            withBase(if (anchor != null) roomItem(anchor).fluentPutAll(row) else JSONObject(row))
        }
        ok(mapOf("is_video" to 0, "banner" to banner, "hot_matches" to hot,
            "recommend" to rooms + state.table("replays").map { withBase(it).fluentPut("video_type", 1) }))
    }
}

/** A live room as the recommend lists show it: the anchor's room with its match's league, teams and score. */
private fun StandIn.roomItem(anchor: JSONObject): JSONObject {
    val item = JSONObject().fluentPut("video_type", 0).fluentPut("username", anchor["nickname"])
    state.find("matches", "tournament_id", anchor.getString("tournament_id"))?.let { match ->
        listOf("league_name_zh", "home_team_zh", "away_team_zh", "home_score", "away_score").forEach { item[it] = match[it] }
    }
    return withBase(item.fluentPutAll(anchor))
}
