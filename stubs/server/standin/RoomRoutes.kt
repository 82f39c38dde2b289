// Stands in for the backend's live rooms: room details (a match's anchors), each room's chat history,
// roles and bans, sending and moderating room messages, anchor profiles, friend requests.
package standin

import com.alibaba.fastjson.JSONObject

/** The live room of anchor [memberId] (table anchors), with the fields the app reads of its match (table matches). */
private fun StandIn.roomDetail(anchor: JSONObject, viewer: String?): JSONObject {
    val detail = JSONObject()
    state.find("matches", "tournament_id", anchor.getString("tournament_id"))?.let { match ->
        listOf("league_name_zh", "home_team_zh", "away_team_zh", "home_score", "away_score", "home_red", "away_red",
            "home_yellow", "away_yellow", "state").forEach { key -> match[key]?.let { detail[key] = it } }
    }
    detail.putAll(anchor)
    detail["screen_url"] = anchor.getString("url")
    detail["analysis_url"] = "${base}analysis/${anchor.getString("tournament_id")}"
    detail["is_friend"] = if (areFriends(viewer, anchor.getString("uid"))) 1 else 0
    return withBase(detail)
}

internal fun StandIn.withBase(row: JSONObject) =
    JSONObject(row.mapValues { (_, v) -> if (v is String) v.replace("{base}", base) else v })

fun StandIn.areFriends(a: String?, b: String?) =
    state.table("friends").any { it.getString("uid") == a && it.getString("friend") == b }

/** The anchors streaming match [tournamentId], as the room's "other anchors" list shows them. */
private fun StandIn.anchorsOf(tournamentId: String?) =
    state.table("anchors").filter { it.getString("tournament_id") == tournamentId }.map { withBase(it) }

private fun StandIn.detailReply(anchor: JSONObject?, call: Call): Any =
    if (anchor == null) fail(404, "直播间不存在")
    else ok(mapOf("detail" to roomDetail(anchor, call.uid), "more" to anchorsOf(anchor.getString("tournament_id"))))

private fun StandIn.roomMsgs(roomId: String?) =
    state.table("room_msgs").filter { it.getString("room_id") == roomId }.sortedBy { it.getLongValue("timestamp") }

private fun StandIn.rolesOf(roomId: String?, role: String) =
    state.table("room_roles").filter { it.getString("room_id") == roomId && it.getString("role") == role }.map { it.getString("uid") }

/** Whether [user] may take messages out of and mute in the room of [anchor]: roles 1, 2, an assistant, or its anchor. */
private fun mayModerate(user: JSONObject, anchor: JSONObject) =
    user.getIntValue("role") in 1..2 || user.getIntValue("is_assistant") != 0 || user.getString("uid") == anchor.getString("uid")

fun StandIn.rooms() {
    // a chat socket joining a room's topic: the room hears a join notice (a system message)
    clientFrames["bind"] = { s, topic ->
        s.topics += topic
        if (topic.startsWith("room-")) {
            val name = state.find("users", "uid", s.uid)?.getString("nickname") ?: s.uid
            roomPush("room_msg", JSONObject(mapOf("mid" to "j${state.nextId()}", "from" to s.uid, "nickname" to name,
                "content" to "欢迎${name}加入聊天室", "content_type" to "system", "platform" to "1")), topic.removePrefix("room-"))
        }
    }
    get("match/{type}/detail/{id}") { call ->
        val anchors = state.table("anchors").filter { it.getString("tournament_id") == call.params["id"] }
        detailReply(anchors.firstOrNull { it.getString("member_id") == call.query("member_id") } ?: anchors.firstOrNull(), call)
    }
    // an anchor's room by its member_id, or by its uid (as a banner's jump_type 1 passes it)
    get("anchor/live/detail") { call -> detailReply(state.find("anchors", "member_id", call.query("member_id")) ?: state.find("anchors", "uid", call.query("member_id")), call) }
    get("anchor/detail") { call ->
        val anchor = state.find("anchors", "member_id", call.query("member_id")) ?: return@get fail(404, "主播不存在")
        ok(mapOf("detail" to mapOf("face" to anchor.getString("face"), "nickname" to anchor.getString("nickname"))))
    }
    // an anchor's stream (the url of its row): a short playlist
    get("live/{name}") { call ->
        if (state.table("anchors").none { it.getString("url").endsWith("live/" + call.params["name"]) }) StandIn.json(404, fail(404, "no stream"))
        else okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl")
            .setBody("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg0.ts\n")
    }
    get("analysis/{id}") { call ->
        val match = state.find("matches", "tournament_id", call.params["id"])
        okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
            .setBody("<html><body><h3>${match?.getString("home_team_zh")} VS ${match?.getString("away_team_zh")}</h3></body></html>")
    }
    // A page of the room's chat, oldest first: "down" page p (1 = newest) of [limit], or "up" all newer than mid.
    get("get_room_msg/{roomId}") { call ->
        val roomId = call.params["roomId"]
        val msgs = roomMsgs(roomId)
        val limit = call.query("limit")?.toIntOrNull() ?: 20
        val page = if (call.query("type") == "up") {
            val from = msgs.indexOfFirst { it.getString("mid") == call.query("mid") }
            if (from < 0) msgs.takeLast(limit) else msgs.drop(from + 1).take(limit)
        } else {
            val p = call.query("page")?.toIntOrNull() ?: 1
            msgs.dropLast((p - 1) * limit).takeLast(limit)
        }
        ok(mapOf("data" to page, "manage" to rolesOf(roomId, "manage"), "service" to rolesOf(roomId, "service"),
            "assistant" to rolesOf(roomId, "assistant")))
    }
    post("send_room_msg") { call ->
        signedIn(call) { user ->
            val roomId = call.form("room_id")
            when {
                state.find("anchors", "room_id", roomId) == null -> fail(404, "直播间不存在")
                state.table("room_bans").any { it.getString("room_id") == roomId && it.getString("uid") == user.getString("uid") } ->
                    fail(403, "你已被禁言")
                else -> {
                    val msg = JSONObject(mapOf("room_id" to roomId, "mid" to "rm${state.nextId()}", "from" to user.getString("uid"),
                        "from_name" to user.getString("nickname"), "nickname" to user.getString("nickname"),
                        "content" to call.form("content").orEmpty(), "content_type" to "txt", "sub_type" to "message",
                        "platform" to "1", "timestamp" to System.currentTimeMillis() / 1000))
                    state.table("room_msgs") += msg
                    roomPush("room_msg", msg, roomId)
                    ok(msg)
                }
            }
        }
    }
    post("del_room_msg") { call ->
        signedIn(call) { user ->
            val anchor = state.find("anchors", "member_id", call.form("member_id")) ?: return@signedIn fail(404, "直播间不存在")
            val roomId = anchor.getString("room_id")
            val msg = roomMsgs(roomId).firstOrNull { it.getString("mid") == call.form("mid") }
            when {
                !mayModerate(user, anchor) -> fail(403, "没有权限")
                msg == null -> fail(404, "消息不存在")
                else -> {
                    state.table("room_msgs").remove(msg)
                    roomPush("room_del", mapOf("room_id" to roomId, "mid" to listOf(msg.getString("mid"))), roomId)
                    ok()
                }
            }
        }
    }
    post("forbidden_speech_live_room") { call ->
        signedIn(call) { user ->
            val roomId = call.form("room_id")
            val anchor = state.find("anchors", "room_id", roomId) ?: return@signedIn fail(404, "直播间不存在")
            val uid = call.form("uid")
            if (!mayModerate(user, anchor)) return@signedIn fail(403, "没有权限")
            if (state.table("room_bans").none { it.getString("room_id") == roomId && it.getString("uid") == uid })
                state.table("room_bans") += JSONObject(mapOf("room_id" to roomId, "uid" to uid))
            state.table("room_msgs").removeAll { it.getString("room_id") == roomId && it.getString("from") == uid }
            roomPush("room_del", mapOf("room_id" to roomId, "uid" to uid), roomId)
            JSONObject(mapOf("code" to 200, "msg" to "已禁言"))
        }
    }
    post("apply_friend/{uid}") { call ->
        signedIn(call) { user ->
            val to = call.params["uid"]
            if (areFriends(user.getString("uid"), to)) return@signedIn fail(400, "已是好友")
            state.table("friend_applies") += JSONObject(mapOf("from" to user.getString("uid"), "to" to to, "msg" to call.form("msg")))
            deliver(to!!, "apply", mapOf("uid" to user.getString("uid")))
            ok()
        }
    }
}

/**
 * Sends a room frame to the chat sockets listening to "room-<roomId>"; a message carries that topic as
 * roomId in place of its stored room_id (the app's parser would take room_id for roomId too).
 */
private fun StandIn.roomPush(type: String, data: Any?, roomId: String?) {
    val topic = "room-$roomId"
    pushAll(type, if (data is JSONObject) JSONObject(HashMap(data)).apply { remove("room_id") }.fluentPut("roomId", topic) else data, topic)
}
