// Stands in for the backend's chat: the chat websocket (ws/chat) relaying messages between users and
// groups, sending, revoke, read marks, each user's offline queue, groups (info, admins, mutes,
// members, voice room, message deletion, creation), voice-call signals, custom emoji, PC login answers.
package standin

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.WeakHashMap

/** A chat socket: its user and the topics it listens to besides (a live room: "room-<id>"). */
class ChatSocket(val uid: String, val ws: WebSocket) {
    val topics = HashSet<String>()
}

private val openSockets = WeakHashMap<StandIn, MutableList<ChatSocket>>()

/** The open chat sockets of this server. */
val StandIn.chatSockets: MutableList<ChatSocket> get() = synchronized(openSockets) { openSockets.getOrPut(this) { mutableListOf() } }

/** What a client's frame does on the server, by type ("bind"/"unbind" a topic; the live room adds its own). */
val clientFrames = HashMap<String, StandIn.(ChatSocket, String) -> Unit>().apply {
    put("bind") { s, topic -> s.topics += topic }
    put("unbind") { s, topic -> s.topics -= topic }
}

private fun frame(type: String, data: Any?) = JSON.toJSONString(mapOf("type" to type, "data" to data))

/** Sends the frame to the user's open sockets; false when none is open. */
fun StandIn.push(uid: String, type: String, data: Any?): Boolean {
    val mine = synchronized(chatSockets) { chatSockets.filter { it.uid == uid } }
    mine.forEach { it.ws.send(frame(type, data)) }
    return mine.isNotEmpty()
}

/** Sends the frame to every open socket (scores), or to those listening to [topic]. */
fun StandIn.pushAll(type: String, data: Any?, topic: String? = null) =
    synchronized(chatSockets) { chatSockets.filter { topic == null || topic in it.topics } }.forEach { it.ws.send(frame(type, data)) }

/**
 * Hands [kind] to the user: live over the chat socket when one is open, else into their offline
 * queue (get_off_line_msg). Friend applications and PC logins always wait in the queue; an open
 * socket is told to fetch it ("offline").
 */
fun StandIn.deliver(uid: String, kind: String, data: Any?) {
    if (kind != "apply" && kind != "pc_login" && push(uid, kind, data)) return
    synchronized(state) { state.table("offline") += JSONObject(mapOf("uid" to uid, "kind" to kind, "data" to data)) }
    if (kind == "apply" || kind == "pc_login") push(uid, "offline", null)
}

private fun StandIn.members(gid: String?) = state.table("group_members").filter { it.getString("gid") == gid }

private fun StandIn.role(gid: String?, uid: String?) = members(gid).firstOrNull { it.getString("uid") == uid }?.getIntValue("role")

private fun StandIn.isAdmin(gid: String?, uid: String?) = (role(gid, uid) ?: 0) > 0

private fun StandIn.isMuted(gid: String?, uid: String?) =
    state.table("forbidden").any { it["gid"] == gid && it["uid"] == uid && it.getLongValue("until") > now() }

private fun now() = System.currentTimeMillis() / 1000

/** Stores a message from [from] to the user or group [to] and hands it to everyone in the chat but the sender. */
fun StandIn.sendMessage(from: JSONObject, type: String, to: String, fields: Map<String, Any?>): JSONObject {
    val uid = from.getString("uid")
    val msg = JSONObject(mapOf("mid" to nextMid(), "type" to type, "from" to uid, "from_name" to from["nickname"],
        "from_avatar" to from["avatar"], "to" to to, "timestamp" to now(), "sub_type" to "message"))
    if (type == "group") {
        val group = state.find("groups", "gid", to)
        msg["to_name"] = group?.get("groupname")
        msg["to_avatar"] = group?.get("avatar")
        msg["from_name_remark"] = members(to).firstOrNull { it.getString("uid") == uid }?.get("remark")
    } else {
        state.find("users", "uid", to)?.let { msg["to_name"] = it["nickname"]; msg["to_avatar"] = it["avatar"] }
    }
    msg.putAll(fields.filterValues { it != null })
    state.table("messages") += msg
    val to2 = if (type == "group") members(to).map { it.getString("uid") } else listOf(to)
    to2.filter { it != uid }.forEach { deliver(it, "msg", msg) }
    return msg
}

private fun StandIn.nextMid() = "m" + state.nextId()

fun StandIn.chat() {
    socket("ws/chat") { call ->
        val uid = state.uidOf(call.query("token"))
        object : WebSocketListener() {
            var me: ChatSocket? = null

            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (uid == null) webSocket.close(4001, "请先登录")
                else me = ChatSocket(uid, webSocket).also { synchronized(chatSockets) { chatSockets += it } }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val s = me ?: return
                val f = JSON.parseObject(text)
                synchronized(state) { clientFrames[f.getString("type")]?.invoke(this@chat, s, f.getString("data").orEmpty()) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = webSocket.close(1000, null).let { gone() }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()
            private fun gone() {
                synchronized(chatSockets) { chatSockets.remove(me) }
            }
        }
    }
    post("send_msg") { call ->
        signedIn(call) { user ->
            val type = call.form("type") ?: "friend"
            val to = call.form("to").orEmpty()
            val uid = user.getString("uid")
            when {
                type == "group" && role(to, uid) == null -> fail(403, "你不在该群中")
                type == "group" && isMuted(to, uid) -> fail(403, "你已被禁言")
                type == "friend" && state.find("users", "uid", to) == null -> fail(404, "用户不存在")
                else -> ok(sendMessage(user, type, to, listOf("content_type", "content", "remark", "quote")
                    .associateWith { call.form(it) } + ("sendId" to call.form("verify"))))
            }
        }
    }
    post("revoke_msg") { call ->
        signedIn(call) { user ->
            val msg = state.find("messages", "mid", call.form("mid"))
            when {
                msg == null -> fail(404, "消息不存在")
                msg["from"] != user["uid"] -> fail(403, "只能撤回自己的消息")
                now() - msg.getLongValue("timestamp") >= 180 -> fail(400, "发送超过3分钟的消息不能撤回")
                else -> {
                    msg["content_type"] = "notice"; msg["sub_type"] = "notice"; msg["content"] = "此消息已撤回"
                    val group = msg["type"] == "group"
                    val revoke = mapOf("mid" to msg["mid"], "type" to msg["type"], "id" to if (group) msg["to"] else "", "uid" to msg["from"])
                    (if (group) members(msg.getString("to")).map { it.getString("uid") } else listOf(msg.getString("to")))
                        .filter { it != user["uid"] }.forEach { deliver(it, "revoke", revoke) }
                    ok()
                }
            }
        }
    }
    // the user's own read position, for their other devices
    post("read_msg") { call -> signedIn(call) { user -> deliver(user.getString("uid"), "read", mapOf("from" to call.form("uid"), "mid" to call.form("mid"))); ok() } }
    get("get_off_line_msg") { call ->
        signedIn(call) { user ->
            val rows = state.table("offline").filter { it["uid"] == user["uid"] }
            state.table("offline").removeAll(rows)
            val data = JSONObject()
            rows.forEach { r ->
                if (r["kind"] == "pc_login") data["pc_login"] = r["data"]
                else data.getOrPut(r.getString("kind")) { mutableListOf<Any?>() }.let { (it as MutableList<Any?>) += r["data"] }
            }
            ok(data)
        }
    }
    groups()
    post("push_voice_event") { call -> signedIn(call) { user -> voiceEvent(user, call.form("id").orEmpty(), call.form("type") == "2", call.form("event").orEmpty()) } }
    post("user/emo/create") { call ->
        signedIn(call) { user ->
            val emoji = JSONObject(mapOf("id" to state.nextId().toString(), "uid" to user["uid"], "image_url" to call.form("image_url"),
                "width" to call.form("width")?.toInt(), "height" to call.form("height")?.toInt(), "device_id" to call.form("device_id")))
            state.table("emoji") += emoji
            ok(emoji)
        }
    }
    post("pc_login_confirm") { call ->
        signedIn(call) { user ->
            state.table("pc_logins") += JSONObject(mapOf("uid" to user["uid"], "code" to call.form("code"), "status" to call.form("status")))
            ok()
        }
    }
}

private fun StandIn.groups() {
    post("create_group") { call ->
        signedIn(call) { user ->
            val uid = user.getString("uid")
            val others = JSON.parseArray(call.form("members") ?: "[]", String::class.java).filter { it != uid }.distinct()
            if (others.isEmpty()) return@signedIn fail(400, "请选择好友")
            val names = (listOf(uid) + others).mapNotNull { state.find("users", "uid", it)?.getString("nickname") }
            val gid = state.nextId().toString()
            val group = JSONObject(mapOf("gid" to gid, "groupname" to names.take(3).joinToString("、"), "avatar" to "", "owner" to uid))
            state.table("groups") += group
            (listOf(uid) + others).forEach {
                state.table("group_members") += JSONObject(mapOf("gid" to gid, "uid" to it, "role" to if (it == uid) 2 else 0, "remark" to ""))
            }
            ok(mapOf("group" to group))
        }
    }
    get("group_info/{gid}") { call ->
        signedIn(call) { user ->
            val gid = call.params["gid"]
            val group = state.find("groups", "gid", gid) ?: return@signedIn fail(404, "群不存在")
            val members = members(gid)
            // the group's notice: its latest group_notice message, as JSON text
            val notice = state.table("messages").lastOrNull { it["to"] == gid && it["content_type"] == "group_notice" }
            ok(mapOf("group" to group, "is_owner" to (group["owner"] == user["uid"]), "manager_uid" to group["owner"], "notices" to notice?.toJSONString(),
                "supervise_uid" to members.filter { it.getIntValue("role") == 1 }.map { it["uid"] }, "total" to members.size,
                "members" to members.mapNotNull { m -> state.find("users", "uid", m["uid"])?.let { public(it).fluentPut("remark", m["remark"]) } }))
        }
    }
    fun admin(path: String, action: (call: Call, gid: String, user: JSONObject) -> Any?) = post(path) { call ->
        signedIn(call) { user ->
            val gid = call.params["gid"] ?: call.form("gid").orEmpty()
            if (!isAdmin(gid, user.getString("uid"))) fail(403, "没有权限") else action(call, gid, user)
        }
    }
    fun setRole(call: Call, gid: String, role: Int): Any? {
        if (state.find("groups", "gid", gid)?.get("owner") != call.uid) return fail(403, "只有群主可以设置管理员")
        val m = members(gid).firstOrNull { it["uid"] == call.form("uid") } ?: return fail(404, "不是群成员")
        m["role"] = role
        return ok()
    }
    admin("set_super") { call, gid, _ -> setRole(call, gid, 1) }
    admin("cancel_super") { call, gid, _ -> setRole(call, gid, 0) }
    admin("forbidden_user") { call, gid, _ ->
        val uid = call.form("uid")
        val time = call.form("time")?.toLongOrNull() ?: 0
        state.table("forbidden").removeIf { it["gid"] == gid && it["uid"] == uid }
        if (time > 0) state.table("forbidden") += JSONObject(mapOf("gid" to gid, "uid" to uid, "until" to now() + time * 60))
        ok()
    }
    get("forbidden_status") { call -> signedIn(call) { ok(mapOf("isForbidden" to isMuted(call.query("gid"), call.query("uid")))) } }
    admin("del_member_group") { call, gid, user ->
        val gone = call.form("members").orEmpty().trim('[', ']').split(',').map { it.trim('"', ' ') }.filter { it.isNotEmpty() }
        // everyone, the removed too, learns it from a notice listing the removed ("[uid,...]")
        sendMessage(user, "group", gid, mapOf("content_type" to "txt", "sub_type" to "notice",
            "content" to "${gone.size}位成员被移出群聊", "remark" to gone.joinToString(",", "[", "]")))
        state.table("group_members").removeIf { it["gid"] == gid && it["uid"] in gone }
        ok()
    }
    admin("del_msg_group/{gid}") { call, gid, _ ->
        val mid = call.form("mid")
        state.table("messages").removeIf { it["mid"] == mid }
        members(gid).forEach { deliver(it.getString("uid"), "group_del_msg", mapOf("gid" to gid, "mid" to mid)) }
        ok()
    }
    post("group_voice_in") { call ->
        signedIn(call) { user ->
            val gid = call.form("gid")
            val uid = call.form("uid") ?: user.getString("uid")
            state.table("voice_members").removeIf { it["gid"] == gid && it["uid"] == uid }
            if (call.form("type") == "add") state.table("voice_members") += JSONObject(mapOf("gid" to gid, "uid" to uid))
            ok()
        }
    }
}

/**
 * A voice-call signal from [user] about the call with the user or group [id]: "call" starts it (a
 * VOICE_CALL message with the call's members and token in its remark), the others ("accept",
 * "hangup", "busy") go to the call's other side as a "voice" frame with the call's AgoreBean
 * fields (time, users, uid_token, user_token).
 */
private fun StandIn.voiceEvent(user: JSONObject, id: String, group: Boolean, event: String): Any? {
    val uid = user.getString("uid")
    val calls = state.table("calls")
    if (event == "call") {
        val users = if (group) members(id).map { it.getString("uid") } else listOf(uid, id)
        val call = JSONObject(mapOf("id" to id, "group" to group, "caller" to uid, "users" to users, "time" to 0L, "token" to "t" + state.nextId()))
        calls.removeIf { c -> c.getJSONArray("users").any { it.toString() == uid } }
        calls += call
        sendMessage(user, if (group) "group" else "friend", id, mapOf("content_type" to "VOICE_CALL",
            "content" to "语音通话", "remark" to JSON.toJSONString(mapOf("user_list" to users.joinToString(",", "[", "]"), "token" to call["token"]))))
        return ok()
    }
    // the call this user is in: of the group, or with the other user (a resumed call may name the user himself)
    val call = calls.lastOrNull { c -> c.getJSONArray("users").map { it.toString() }.let { uid in it && if (group) c["id"] == id else id in it } }
        ?: return fail(404, "通话不存在")
    if (event == "accept" && call.getLongValue("time") == 0L) call["time"] = now()
    if (event == "hangup" || event == "busy") calls -= call
    val users = call.getJSONArray("users").map { it.toString() }
    users.filter { it != uid }.forEach { other ->
        push(other, "voice", mapOf("id" to if (group) id else uid, "type" to if (group) "group" else "friend", "event" to event, "from" to uid,
            "time" to call["time"], "users" to users.joinToString(","), "uid_token" to call["token"], "user_token" to call["token"]))
    }
    return ok()
}
