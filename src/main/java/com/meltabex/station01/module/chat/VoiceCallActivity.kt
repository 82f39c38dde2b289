package com.meltabex.station01.module.chat

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.meltabex.station01.R
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.socket.AgoreBean
import com.meltabex.station01.event.SocketEvent
import com.meltabex.station01.server.TalkingServer
import com.yhao.floatwindow.FloatWindow
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference

/**
 * The voice call with the user or group "id" ("type" friend/group): "callStatus" 0 calls out, 1
 * rings ("time": seconds left to answer, "idList"/"token" of the call, "background" 1 when the
 * offline sync opened it). Signals go out through push_voice_event ("call", "accept", "hangup") and
 * come back over the chat socket (SocketEvent "voice"): "accept" connects the call, counted from the
 * AgoreBean's time, with the foreground service TalkingServer running; "hangup" or "busy" ends it.
 * Back before the call connects hangs up; back during the call leaves it running behind the call
 * bubble (showVoiceCallFloat), whose tap brings this screen back.
 */
class VoiceCallActivity : BaseAct() {
    private var chatId = ""
    private var chatType = "friend"
    private var since = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            val s = (System.currentTimeMillis() / 1000 - since).toInt()
            state("通话中 %02d:%02d".format(s / 60, s % 60))
            handler.postDelayed(this, 1000)
        }
    }

    override fun getLayoutId() = R.layout.activity_voice_call

    override fun initView() {
        ref = WeakReference(this)
        chatId = intent.getStringExtra("id").orEmpty()
        chatType = intent.getStringExtra("type") ?: "friend"
        val dao = DbDao.getInstance(this)
        findViewById<TextView>(R.id.tvCallName).text =
            (if (chatType == "group") dao?.getGroupDetails(chatId)?.groupname else dao?.getNickname(chatId)) ?: chatId
        val incoming = intent.getIntExtra("callStatus", 0) == 1
        findViewById<View>(R.id.tvCallAccept).visibility = if (incoming) View.VISIBLE else View.GONE
        findViewById<View>(R.id.tvCallAccept).setOnClickListener {
            signal("accept")
            connected(System.currentTimeMillis() / 1000)
        }
        findViewById<View>(R.id.tvCallHangup).setOnClickListener { end("hangup") }
        state(if (incoming) "邀请你语音通话" else "正在呼叫…")
        if (!incoming) signal("call")
        // unanswered calls end by themselves
        handler.postDelayed({ if (since == 0L) end("hangup") }, intent.getLongExtra("time", 30) * 1000)
        EventBus.getDefault().register(this)
    }

    private fun state(text: String) {
        findViewById<TextView>(R.id.tvCallState).text = text
    }

    private fun signal(event: String) = pushVoiceEvent(chatId, event, if (chatType == "group") 2 else 1) { _, _ -> }

    private fun connected(start: Long) {
        if (since != 0L) return
        since = if (start > 0) start else System.currentTimeMillis() / 1000
        findViewById<View>(R.id.tvCallAccept).visibility = View.GONE
        if (chatType == "group") addVoiceMember(chatId)
        startService(Intent(this, TalkingServer::class.java))
        handler.post(tick)
    }

    private fun end(event: String?) {
        if (event != null) signal(event)
        if (chatType == "group" && since != 0L) removeVoiceMember(chatId)
        finish()
    }

    override fun onBackPressed() {
        if (since == 0L) return end("hangup")
        val dao = DbDao.getInstance(this)
        showVoiceCallFloat(this, if (chatType == "group") dao?.getGroupDetails(chatId)?.avatar else dao?.getUser(chatId)?.avatar, since * 1000, chatType)
        moveTaskToBack(true)
    }

    override fun onResume() {
        super.onResume()
        FloatWindow.destroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVoice(event: SocketEvent) {
        val data = event.data as? JSONObject ?: return
        if (event.type != "voice" || data.getString("id") != chatId) return
        when (data.getString("event")) {
            "accept" -> connected(data.toJavaObject(AgoreBean::class.java).time.toLong())
            "hangup", "busy" -> {
                showToast(if (data.getString("event") == "busy") "对方忙" else "通话已结束")
                end(null)
            }
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(this)
        stopService(Intent(this, TalkingServer::class.java))
        FloatWindow.destroy()
        if (ref?.get() === this) ref = null
        super.onDestroy()
    }

    companion object {
        private var ref: WeakReference<VoiceCallActivity>? = null

        /** The call going on, if any. */
        val instance get() = ref?.get()
    }
}
