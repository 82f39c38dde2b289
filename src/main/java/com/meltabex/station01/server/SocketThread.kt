package com.meltabex.station01.server

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.upload.ApiConfig
import app.upload.ResultCallback
import com.alibaba.fastjson.JSON
import com.meltabex.station01.config.AppContext
import com.meltabex.station01.core.App
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.ComplexBucketData
import com.meltabex.station01.entity.OssScene
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.entity.msg.OffLineData
import com.meltabex.station01.entity.msg.SingleMsgData
import com.meltabex.station01.entity.socket.SocketEventBean
import com.meltabex.station01.event.AddFriendEvent
import com.meltabex.station01.event.ChatMsgEvent
import com.meltabex.station01.event.LoginEvent
import com.meltabex.station01.event.RecentChatEvent
import com.meltabex.station01.event.ScoreEvent
import com.meltabex.station01.event.SocketEvent
import com.meltabex.station01.module.chat.VoiceCallActivity
import com.meltabex.station01.module.chat.fetchOfflineMsg
import com.meltabex.station01.module.chat.pushVoiceEvent
import com.meltabex.station01.module.chat.requestBucketCredentials
import com.meltabex.station01.module.chat.restoreApplyUids
import com.meltabex.station01.module.chat.clearApplyUids
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.util.ImageUrls
import com.meltabex.station01.utils.SpUtil
import lib.station.app.model.MsgIdPair
import lib.station.app.model.UploadInfo
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

/**
 * The chat connection: one websocket to ApiConfig.WS_URL (the user's token as query "token") while
 * a user is signed in, from start-up with a stored token and after each login (LoginEvent(true))
 * until logout ([stop]); it reconnects after a drop and pulls what it missed on each connect
 * (fetchOfflineMsg). Frames are JSON {"type", "data"}: [handlers] maps each type to what it does
 * (messages, revokes, read marks, group message deletions, friend changes, scores, voice-call
 * signals, "offline": pull now); the live room adds its own entries and topics ([bindList], [send]).
 * Messages go out over HTTP (send_msg): the reply's mid and state go to the local copy and to the
 * open chats (MsgIdPair).
 */
class SocketThread {
    var context: Context? = null
    private var socket: WebSocket? = null
    private var open = false
    private var wanted = false
    private val main = Handler(Looper.getMainLooper())
    private val uploading by lazy(SocketThreadBindListInitializer)

    /** The topics this connection listens to besides the user's own (a live room: "room-<id>"), bound again after a reconnect. */
    val bindList by lazy(SocketThreadBindListInitializer)

    /** What each frame type does with the text of its "data". */
    val handlers: MutableMap<String, (String) -> Unit> = hashMapOf(
        "msg" to { receiveMsg(JSON.parseObject(it, MsgBean::class.java)) },
        "revoke" to { revoke(JSON.parseObject(it, OffLineData.RevokeBean::class.java)) },
        "read" to { read(JSON.parseObject(it, OffLineData.ReadBean::class.java)) },
        "group_del_msg" to { groupDelMsg(JSON.parseObject(it, SocketEventBean::class.java)) },
        "addFriend" to { friendChanged("addFriend", it) },
        "removeFriend" to { friendChanged("removeFriend", it) },
        "score" to { EventBus.getDefault().post(ScoreEvent(it)) },
        "voice" to { voice(JSON.parseObject(it)) },
        "offline" to { context?.fetchOfflineMsg() }
    )

    init {
        EventBus.getDefault().register(this)
    }

    /** Connects now if a session is stored; from then on logins and logouts start and stop it. */
    fun attach(ctx: Context) {
        context = ctx.applicationContext
        if (!SpUtil.getString(ctx, "token", "").isNullOrEmpty()) start(ctx)
    }

    @Subscribe
    fun onLogin(event: LoginEvent) {
        if (event.isLogin) start(context ?: AppContext.context) else stop()
    }

    fun start(ctx: Context) {
        context = ctx.applicationContext
        if (!wanted) restoreApplyUids(ctx)
        wanted = true
        if (socket == null) connect()
    }

    /** Closes the connection and forgets its topics and uploads (logout). */
    fun stop() {
        wanted = false
        main.removeCallbacksAndMessages(null)
        socket?.close(1000, "bye")
        socket = null
        open = false
        bindList.clear()
        uploading.clear()
        clearApplyUids()
    }

    fun isConnected() = open

    private fun connect() {
        val token = SpUtil.getString(context, "token", "")
        if (!wanted || token.isNullOrEmpty()) return
        val url = ApiConfig.WS_URL + (if (ApiConfig.WS_URL.contains('?')) "&" else "?") + "token=" + token
        socket = OkClientHelper.client.newWebSocket(Request.Builder().url(url).build(), listener)
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = onMain(webSocket) {
            open = true
            bindList.forEach { send("bind", it) }
            EventBus.getDefault().post(AddFriendEvent("init", null))
            context?.fetchOfflineMsg()
        }

        override fun onMessage(webSocket: WebSocket, text: String) = onMain(webSocket) { dispatch(text) }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onMain(webSocket) { dropped() }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onMain(webSocket) { dropped() }
    }

    /** Runs on the main thread what the current connection reports (a closed one's reports are dropped). */
    private fun onMain(webSocket: WebSocket, action: () -> Unit) {
        main.post { if (webSocket === socket) action() }
    }

    private fun dropped() {
        socket = null
        open = false
        if (wanted) main.postDelayed({ if (socket == null) connect() }, RETRY_MS)
    }

    /** A frame with a type the handlers don't know, or that fails to apply, is dropped. */
    private fun dispatch(text: String) {
        runCatching {
            val frame = JSON.parseObject(text)
            handlers[frame.getString("type")]?.invoke(frame.getString("data").orEmpty())
        }
    }

    /** Sends the frame {"type": type, "data": data}; false while not connected. */
    fun send(type: String, data: Any?): Boolean =
        socket?.send(JSON.toJSONString(mapOf("type" to type, "data" to data))) ?: false

    /** Listens to [topic] too (sent again after each reconnect). */
    fun bind(topic: String) {
        if (bindList.add(topic)) send("bind", topic)
    }

    fun unbind(topic: String) {
        if (bindList.remove(topic)) send("unbind", topic)
    }

    // ---- sending ----

    /** Sends a message made here (createMsg, stored with msgStatus 1): its chat, type and content, sendId as "verify". */
    fun sendMsg(bean: MsgBean, quote: String? = null) {
        val form = FormBody.Builder().add("to", bean.to).add("type", bean.type)
            .add("content_type", bean.content_type).add("content", bean.content).add("verify", bean.sendId)
        bean.remark?.let { form.add("remark", it) }
        quote?.let { form.add("quote", it) }
        post(form.build(), bean.mid, bean.to) {}
    }

    /** Sends an uploaded file's message: the form of its type, the local message credentials.mid; [done] once answered. */
    fun postMsg(form: FormBody, credentials: ComplexBucketData.BucketBean, done: (Unit) -> Unit) =
        post(form, credentials.mid, credentials.uid) { done(Unit) }

    private fun post(form: FormBody, msgId: String?, to: String?, done: () -> Unit) {
        OkClientHelper.post(context, "send_msg", form, SingleMsgData::class.java, object : ResultCallback {
            override fun onSuccess(result: Any?) {
                val reply = result as SingleMsgData
                if (reply.code == 200 && reply.data != null) sent(msgId, reply.data) else failed(msgId, to)
                done()
            }

            override fun onFailure(result: Any?) {
                failed(msgId, to)
                done()
            }
        })
    }

    /** The server took the message: the local copy gets its mid, time and content (an uploaded file's URL) and state 0. */
    private fun sent(msgId: String?, server: MsgBean) {
        val dao = DbDao.getInstance(context ?: return) ?: return
        val local = dao.getMsgByMid(msgId) ?: return
        local.mid = server.mid
        local.timestamp = server.timestamp
        local.content = server.content
        local.remark = server.remark
        local.msgStatus = 0
        local.verifyStatus = 1
        dao.updateMsg(local)
        dao.saveRecent(local.key, local.timestamp, false, local)
        EventBus.getDefault().post(MsgIdPair(msgId = msgId!!, status = 0, title = local.to, secondMid = server.mid))
    }

    private fun failed(msgId: String?, to: String?) {
        updateLocalMsg(msgId ?: return, status = 2)
        EventBus.getDefault().post(MsgIdPair(msgId = msgId, status = 2, title = to))
    }

    /** Sets the local message's state (2: not sent). */
    fun updateLocalMsg(msgId: String, status: Int) {
        val dao = DbDao.getInstance(context ?: return) ?: return
        val local = dao.getMsgByMid(msgId) ?: return
        local.msgStatus = status
        dao.updateMsg(local)
    }

    fun removeUploading(msgId: String) {
        uploading.remove(msgId)
    }

    /**
     * Uploads a media message's file, then sends its message with the file's URL: credentials
     * (carrying the message's chat, type, remark and sendId as "verify") → UploadFileBucketListener
     * → UploadTask → UploadFileCallback → [postMsg]. A message already uploading is left alone.
     */
    fun upload(info: UploadInfo, remark: String?, verify: String?) {
        val ctx = context ?: return
        if (!uploading.add(info.msgId)) return
        ctx.requestBucketCredentials(uid = info.title, mid = info.msgId, contentType = info.contentType, type = info.type, remark = remark,
            verify = verify, scene = OssScene.IM_FILE, sourcePath = info.path, action = UploadFileBucketListener(info, this))
    }

    /** Sends again a media message whose file did not go up: upload and send once more (PostNiuCloudBucketListener). */
    fun resend(bean: MsgBean) {
        context?.requestBucketCredentials(uid = bean.to, mid = bean.mid, contentType = bean.content_type, type = bean.type,
            remark = bean.remark, verify = bean.sendId, scene = OssScene.IM_FILE, sourcePath = bean.content,
            action = PostNiuCloudBucketListener(bean.mid, bean.to, this, bean.content, bean.type, bean.content_type))
    }

    // ---- receiving ----

    /** A message of a friend or group chat: stored under its chat, shown in the recent chats and the open chat. */
    private fun receiveMsg(bean: MsgBean) {
        val dao = DbDao.getInstance(context ?: return) ?: return
        val own = bean.from == App.userId
        if (own) {
            bean.orientation = 1
            bean.isRead = true
            bean.avatar = bean.from_avatar
            bean.nickname = bean.from_name
        } else {
            LocalHistoryMsgFiller(bean.from, this).invoke(bean)
            if (bean.nickname.isNullOrEmpty()) bean.nickname = bean.from_name
            if (bean.avatar.isNullOrEmpty()) bean.avatar = bean.from_avatar
            dao.saveFriend(bean.from, bean.from_avatar, bean.from_name, false)
        }
        if (bean.content_type == "VOICE_CALL" && bean.type == "group") {
            bean.sub_type = "notice"
            bean.content = bean.from_name + "发起了语音通话"
        }
        ImageUrls.resolve(bean)
        val id = if (bean.type == "friend" && !own) bean.from else bean.to
        dao.saveMsg(bean.type + id, bean)
        dao.saveRecent(bean.key, bean.timestamp, true, bean)
        EventBus.getDefault().post(ChatMsgEvent(bean))
        EventBus.getDefault().post(RecentChatEvent(bean.type, id))
        if (bean.content_type == "VOICE_CALL" && !own) ring(bean, id)
    }

    /** An incoming call opens the call screen; during another call the caller hears "busy". */
    private fun ring(call: MsgBean, id: String) {
        if (VoiceCallActivity.instance != null) {
            context?.pushVoiceEvent(id, "busy", if (call.type == "group") 2 else 1, ParseIgnorer)
            return
        }
        val remark = runCatching { JSONObject(call.remark) }.getOrNull() ?: return
        context?.startActivity(
            Intent(context, VoiceCallActivity::class.java)
                .putExtra("id", id)
                .putExtra("type", call.type)
                .putExtra("callStatus", 1)
                .putExtra("idList", remark.optString("user_list"))
                .putExtra("token", remark.optString("token"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private fun revoke(r: OffLineData.RevokeBean) {
        val dao = DbDao.getInstance(context ?: return) ?: return
        dao.markRevoked(r.type + (if (r.type == "group") r.id else r.uid), listOf(r.mid))
        val msg = dao.getMsgByMid(r.mid) ?: MsgBean().apply {
            mid = r.mid
            content_type = "notice"
            sub_type = "notice"
            content = "此消息已撤回"
        }
        EventBus.getDefault().post(AddFriendEvent("revoke", msg))
    }

    /** The user's own read mark from another device: the chat with r.from is read up to r.mid. */
    private fun read(r: OffLineData.ReadBean) {
        DbDao.getInstance(context ?: return)?.updateKeyMark("friend" + r.from, r.mid)
        EventBus.getDefault().post(AddFriendEvent("read", SocketEventBean().apply { uid = r.from; mid = r.mid }))
    }

    private fun groupDelMsg(bean: SocketEventBean) {
        DbDao.getInstance(context ?: return)?.deleteMsg(bean.mid)
        EventBus.getDefault().post(AddFriendEvent("group_del_msg", bean, true))
    }

    private fun friendChanged(type: String, data: String) {
        val bean = JSON.parseObject(data, SocketEventBean::class.java)
        EventBus.getDefault().post(SocketEvent(type, bean))
        EventBus.getDefault().post(AddFriendEvent(type, bean))
    }

    /** A voice-call signal (event "accept", "hangup", "busy") from the call's other side, with the call's AgoreBean fields. */
    private fun voice(data: com.alibaba.fastjson.JSONObject) {
        val bean = SocketEventBean().apply { uid = data.getString("from") }
        EventBus.getDefault().post(SocketEvent("voice", bean, data))
    }

    companion object {
        private const val RETRY_MS = 3000L
        private val single by lazy(SocketThreadInstanceInitializer)

        @JvmStatic
        fun getInstance(): SocketThread = single
    }
}
