// Stands in for the backend's contact and chat-side endpoints: user, friend and group search,
// friend info and do-not-disturb, group notices, names in a group, join applications, muted
// members, and messages to all users of a tag.
package standin

import com.alibaba.fastjson.JSONObject

private fun StandIn.membersOf(gid: String?) = state.table("group_members").filter { it.getString("gid") == gid }

private fun StandIn.roleIn(gid: String?, uid: String?) = membersOf(gid).firstOrNull { it.getString("uid") == uid }?.getIntValue("role")

/** The user's friend row for [other] (table friends {uid, friend, remark}), or null. */
private fun StandIn.friendRow(uid: String?, other: String?) =
    state.table("friends").firstOrNull { it.getString("uid") == uid && it.getString("friend") == other }

/** A user as a contact list shows them: the viewer's remark, online when a chat socket is open. */
private fun StandIn.contact(viewer: String?, user: JSONObject): JSONObject {
    val remark = friendRow(viewer, user["uid"]?.toString())?.getString("remark")
    val online = synchronized(chatSockets) { chatSockets.any { it.uid == user.getString("uid") } }
    return public(user).fluentPut("remark", remark).fluentPut("user_remark", remark)
        .fluentPut("state", if (online) "online" else "offline").fluentPut("logout_timestamp", user.getLongValue("logout_timestamp"))
}

fun StandIn.chatSide() {
    // everyone but the searcher whose id or phone is the keyword, or whose nickname holds it
    post("search") { call ->
        signedIn(call) { me ->
            val kw = call.form("keyword").orEmpty()
            ok(state.table("users").filter { it["uid"] != me["uid"] && kw.isNotEmpty() &&
                (it["uid"] == kw || it["phone"] == kw || it.getString("nickname").orEmpty().contains(kw, true)) }.map(::public))
        }
    }
    post("search_friend") { call ->
        signedIn(call) { me ->
            val kw = call.form("keyword").orEmpty()
            ok(state.table("friends").filter { it["uid"] == me["uid"] }.mapNotNull { state.find("users", "uid", it["friend"]) }
                .map { contact(me.getString("uid"), it) }
                .filter { u -> listOf("uid", "nickname", "remark").any { u.getString(it).orEmpty().contains(kw, true) } })
        }
    }
    post("search_group") { call ->
        signedIn(call) {
            val kw = call.form("keyword").orEmpty()
            ok(state.table("groups").filter { kw.isNotEmpty() && (it["gid"] == kw || it.getString("groupname").orEmpty().contains(kw, true)) })
        }
    }
    get("get_friend_info/{uid}") { call ->
        signedIn(call) { me ->
            val user = state.find("users", "uid", call.params["uid"]) ?: return@signedIn fail(404, "用户不存在")
            ok(contact(me.getString("uid"), user))
        }
    }
    // type 1: a friend chat; each call turns do-not-disturb over (table chat_settings {uid, id, disturb})
    post("disturb_chat") { call ->
        signedIn(call) { me ->
            val id = call.form("id")
            val row = state.table("chat_settings").firstOrNull { it["uid"] == me["uid"] && it["id"] == id }
                ?: JSONObject(mapOf("uid" to me["uid"], "id" to id, "type" to call.form("type"), "disturb" to 0)).also { state.table("chat_settings") += it }
            row["disturb"] = 1 - row.getIntValue("disturb")
            ok()
        }
    }
    post("send_notice") { call ->
        signedIn(call) { me ->
            val gid = call.form("gid").orEmpty()
            val content = call.form("content").orEmpty()
            val group = state.find("groups", "gid", gid)
            when {
                group == null -> fail(404, "群不存在")
                (roleIn(gid, me.getString("uid")) ?: 0) < 1 -> fail(403, "没有权限")
                content.isBlank() -> fail(400, "请输入群公告")
                else -> {
                    group["notice"] = content
                    ok(sendMessage(me, "group", gid, mapOf("content_type" to "group_notice", "content" to content)))
                }
            }
        }
    }
    post("remark_group") { call ->
        signedIn(call) { me ->
            val row = membersOf(call.form("gid")).firstOrNull { it["uid"] == me["uid"] } ?: return@signedIn fail(403, "你不在该群中")
            row["remark"] = call.form("user_remark").orEmpty()
            ok()
        }
    }
    // join applications: table group_applies {nid, gid, uid, operation not_operated|agree|refuse}
    get("apply_list_group/{gid}") { call ->
        signedIn(call) { me ->
            val gid = call.params["gid"]
            if ((roleIn(gid, me.getString("uid")) ?: 0) < 1) return@signedIn fail(403, "没有权限")
            ok(state.table("group_applies").filter { it["gid"] == gid }.mapNotNull { a ->
                state.find("users", "uid", a["uid"])?.let { public(it).fluentPut("nid", a["nid"]).fluentPut("operation", a["operation"]) }
            })
        }
    }
    fun answer(path: String, operation: String) = post("$path/{nid}") { call ->
        signedIn(call) { me ->
            val apply = state.find("group_applies", "nid", call.params["nid"]) ?: return@signedIn fail(404, "申请不存在")
            val gid = apply.getString("gid")
            when {
                (roleIn(gid, me.getString("uid")) ?: 0) < 1 -> fail(403, "没有权限")
                apply["operation"] != "not_operated" -> fail(400, "该申请已处理")
                else -> {
                    apply["operation"] = operation
                    if (operation == "agree" && roleIn(gid, apply.getString("uid")) == null)
                        state.table("group_members") += JSONObject(mapOf("gid" to gid, "uid" to apply["uid"], "role" to 0, "remark" to ""))
                    ok()
                }
            }
        }
    }
    answer("apply_agree_group", "agree")
    answer("apply_refuse_group", "refuse")
    get("get_forbidden_users/{gid}") { call ->
        signedIn(call) {
            val gid = call.params["gid"]
            val now = System.currentTimeMillis() / 1000
            ok(mapOf("list" to state.table("forbidden").filter { it["gid"] == gid && it.getLongValue("until") > now }
                .mapNotNull { f -> state.find("users", "uid", f["uid"])?.let(::public) }))
        }
    }
    // tags: table tags {tag_id, uid (its owner), users: [uid]}
    get("tag/detail") { call ->
        signedIn(call) { me ->
            val tag = state.table("tags").firstOrNull { it["tag_id"].toString() == call.query("tag_id") && it["uid"] == me["uid"] }
                ?: return@signedIn fail(404, "标签不存在")
            ok(mapOf("tag_id" to tag["tag_id"], "users" to tag.getJSONArray("users").mapNotNull { state.find("users", "uid", it)?.let(::public) }))
        }
    }
    post("tag/send_message") { call ->
        signedIn(call) { me ->
            val tag = state.table("tags").firstOrNull { it["tag_id"].toString() == call.form("tag_id") && it["uid"] == me["uid"] }
                ?: return@signedIn fail(404, "标签不存在")
            val fields = listOf("content_type", "content", "remark").associateWith { call.form(it) }
            tag.getJSONArray("users").forEach { sendMessage(me, "friend", it.toString(), fields) }
            ok()
        }
    }
}
