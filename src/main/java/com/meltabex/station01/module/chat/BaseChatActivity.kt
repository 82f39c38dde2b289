package com.meltabex.station01.module.chat

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.upload.ResultCallback
import com.alibaba.fastjson.JSON
import com.colorful.library.widget.TransLayout
import com.meltabex.station01.R
import com.meltabex.station01.callback.ChatActions
import com.meltabex.station01.core.App
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.AdminBean
import com.meltabex.station01.entity.BaseResData
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.event.AddFriendEvent
import com.meltabex.station01.event.ChatMsgEvent
import com.meltabex.station01.event.ClearChatEvent
import com.meltabex.station01.event.MsgSyncEvent
import com.meltabex.station01.module.user.CollectionActivity
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.server.SocketThread
import com.meltabex.station01.utils.CacheUtil
import lib.common.util.file.FileStorage
import lib.station.app.model.MsgIdPair
import lib.station.app.model.UploadInfo
import okhttp3.FormBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * The conversation screen the private chat (P2PActivity) and the group chat (TeamChatActivity)
 * share: the chat [key] ("friend"/"group" + the other user's or the group's id) from DbDao, oldest
 * at the top; texts and files sent from here (stored as sending, sent by SocketThread); messages
 * arriving over the chat socket, state changes, revokes and deletions applied as they come; the
 * bubbles' long-press actions (ChatActions).
 */
abstract class BaseChatActivity : BaseAct(), ChatActions {
    /** "friend" or "group". */
    abstract val chatType: String
    /** The other user's uid or the group's gid. */
    var chatId: String = ""
    val key get() = chatType + chatId
    val data: ArrayList<MsgBean> = MsgListFactory()
    lateinit var adapter: ChatAdapter
    lateinit var transLayout: TransLayout
    lateinit var recyclerView: RecyclerView
    private lateinit var input: EditText
    /** The quoted message (the JSON bindQuote shows) that goes with the next text. */
    private var quote: String? = null
    /** The user's rights here (a group's owner or admin). */
    var adminBean: AdminBean? = null
    var multiSelect = false
        private set

    override fun getLayoutId() = R.layout.activity_chat

    /** The title shown over the conversation. */
    abstract fun chatTitle(): String

    /** Starts a voice call in this chat. */
    abstract fun call()

    /** Opens the chat's details screen. */
    abstract fun details()

    override fun initView() {
        transLayout = findViewById(R.id.transLayout)
        recyclerView = findViewById(R.id.rvChatMsgs)
        input = findViewById(R.id.etChatInput)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = ChatAdapter(this, data)
        recyclerView.adapter = adapter
        findViewById<TextView>(R.id.tvChatTitle).text = chatTitle()
        findViewById<View>(R.id.tvChatBack).setOnClickListener { finish() }
        findViewById<View>(R.id.tvChatCall).setOnClickListener { call() }
        findViewById<View>(R.id.tvChatDetails).setOnClickListener { details() }
        findViewById<View>(R.id.tvChatSend).setOnClickListener { sendText() }
        findViewById<View>(R.id.tvChatFile).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), PICK_FILE)
        }
        findViewById<View>(R.id.tvChatCollect).setOnClickListener {
            startActivityForResult(Intent(this, CollectionActivity::class.java).putExtra("isSend", true).putExtra("type", chatType).putExtra("id", chatId), PICK_COLLECTION)
        }
        findViewById<View>(R.id.tvChatQuoteClose).setOnClickListener { closeQuote() }
        findViewById<View>(R.id.tvMultiCancel).setOnClickListener { exitMultiSelect() }
        findViewById<View>(R.id.tvMultiDelete).setOnClickListener {
            selected().forEach { deleteMsg(it) }
            exitMultiSelect()
        }
        findViewById<View>(R.id.tvMultiForward).setOnClickListener {
            forward(selected())
            exitMultiSelect()
        }
    }

    override fun initData() {
        reload()
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /** Reads the conversation again from the database and marks it read. */
    fun reload() {
        data.clear()
        DbDao.getInstance(this)?.let { dao ->
            var page = 0
            while (true) {
                val rows = dao.getMsgs(key, page++)
                data.addAll(0, rows.reversed())
                if (rows.size < PAGE) break
            }
        }
        adapter.notifyDataSetChanged()
        scrollToEnd()
        markRead()
    }

    fun scrollToEnd() {
        if (data.isNotEmpty()) recyclerView.scrollToPosition(data.size - 1)
    }

    /** The chat is read: its unread count goes, and for a friend the server keeps the read position (read_msg). */
    private fun markRead() {
        val dao = DbDao.getInstance(this) ?: return
        dao.getRecentChat(key)?.takeIf { (it.bean?.unread_count ?: 0) > 0 }?.let {
            it.bean.unread_count = 0
            dao.updateRecentChat(it)
        }
        val last = data.lastOrNull { it.orientation != 1 && !it.isRead } ?: return
        dao.updateKeyMark(key, last.mid)
        data.forEach { if (it.orientation != 1) it.isRead = true }
        if (chatType == "friend") markMsgRead(this, chatId, last.mid)
    }

    /** A message of this chat made here ([createMsg]), stored as sending and shown. */
    fun newMsg(msgType: Int, content: String, edit: (MsgBean) -> Unit = {}): MsgBean {
        val bean = outgoing(msgType, content, chatType, chatId, edit)
        show(bean)
        return bean
    }

    private fun outgoing(msgType: Int, content: String, type: String, to: String, edit: (MsgBean) -> Unit): MsgBean {
        val me = App.userId.orEmpty()
        val user = CacheUtil.getObject(this, "userCache", ExtUserBean::class.java)
        val bean = createMsg(msgType, content, me) {
            it.type = type
            it.from = me
            it.to = to
            it.from_name = user?.nickname
            it.from_avatar = user?.avatar
            it.nickname = user?.nickname
            it.avatar = user?.avatar
            edit(it)
        }
        DbDao.getInstance(this)?.let {
            it.saveMsg(type + to, bean)
            it.saveRecent(type + to, bean.timestamp, false, bean)
        }
        return bean
    }

    fun show(bean: MsgBean) {
        if (data.any(SameMidPredicate(bean))) return
        data += bean
        adapter.notifyItemInserted(data.size - 1)
        scrollToEnd()
    }

    private fun sendText() {
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        val bean = newMsg(0, text)
        input.setText("")
        deliver(bean, quote)
        closeQuote()
    }

    /** Sends a message newMsg stored: straight out here; the group chat first asks whether the user may speak. */
    open fun deliver(bean: MsgBean, quote: String?) = SocketThread.getInstance().sendMsg(bean, quote)

    /** Sends a local file: stored as sending, uploaded, then its message goes out with the file's URL. */
    fun sendFile(path: String, mime: String?) {
        val msgType = when {
            mime?.startsWith("image/") == true -> 1
            mime?.startsWith("video/") == true -> 3
            else -> 4
        }
        val file = File(path)
        val remark = if (msgType == 4) FileStorage.fileRemark(file) else null
        val bean = newMsg(msgType, path) { it.remark = remark }
        SocketThread.getInstance().upload(UploadInfo(bean.mid, chatId, path, chatType, bean.content_type), remark, bean.sendId)
    }

    /** Sends a message again that did not go out. */
    fun resend(bean: MsgBean) {
        bean.msgStatus = 1
        DbDao.getInstance(this)?.updateMsg(bean)
        adapter.notifyDataSetChanged()
        if (bean.content_type != "txt" && File(bean.content).exists()) SocketThread.getInstance().resend(bean) else deliver(bean, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // a saved message picked in CollectionActivity goes out here as a forwarded one does
        if (requestCode == PICK_COLLECTION && resultCode == RESULT_OK) return forwardTo(listOf(intent?.getSerializableExtra("data") as MsgBean), chatType, chatId)
        val uri = intent?.data
        if (requestCode != PICK_FILE || resultCode != RESULT_OK || uri == null) return
        val picked = FileStorage.getFileBean(this, uri) ?: return
        sendFile(picked.path, picked.type)
    }

    // ---- what the chat socket and the other screens report ----

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChatMsg(event: ChatMsgEvent) {
        if (event.bean.key != key) return
        show(event.bean)
        markRead()
    }

    /** A sent message's state changed: it is read again from the database. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMsgState(pair: MsgIdPair) {
        val i = data.indexOfFirst(MsgIdPairMatcher(pair))
        if (i < 0) return
        DbDao.getInstance(this)?.getMsgByMid(pair.secondMid ?: pair.msgId)?.let { data[i] = it }
        adapter.notifyItemChanged(i)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChatChange(event: AddFriendEvent) {
        when (event.type) {
            "revoke" -> data.firstOrNull(RevokeMatcher(event))?.let {
                it.content_type = "notice"
                it.sub_type = "notice"
                it.content = event.msg.content
                it.isChecked = false
                adapter.notifyDataSetChanged()
            }
            "group_del_msg" -> event.data?.let { if (data.removeAll(SocketEventMidMatcher(it))) adapter.notifyDataSetChanged() }
            // a read mark (another device's, or the echo of this screen's own) changes only unread rows
            "read" -> if (event.data?.uid == chatId && data.any { it.orientation != 1 && !it.isRead }) reload()
            "clearMsg" -> reload()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSync(event: MsgSyncEvent) = reload()

    /** This chat's history cleared on its details screen. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClearChat(event: ClearChatEvent) {
        if (event.type + event.id == key) reload()
    }

    // ---- ChatActions: the bubbles' long-press menu ----

    override fun deleteMsg(msg: MsgBean) {
        DbDao.getInstance(this)?.deleteMsg(msg.mid)
        data.remove(msg)
        adapter.notifyDataSetChanged()
    }

    override fun deleteAllMsg(msg: MsgBean) {
        deleteGroupMsg(chatId, msg.mid)
        deleteMsg(msg)
    }

    override fun withdrawMsg(msg: MsgBean) {
        OkClientHelper.post(this, "revoke_msg", FormBody.Builder().add("mid", msg.mid).build(), BaseResData::class.java,
            RevokeCallback(msg, this))
    }

    override fun forwardMsg(msg: MsgBean) = forward(listOf(msg))

    override fun collectMsg(msg: MsgBean) {
        DbDao.getInstance(this)?.saveCollection(msg)
        showToast("已收藏")
    }

    override fun quoteMsg(msg: MsgBean) {
        val fields = linkedMapOf<String, Any?>("type" to msg.content_type, "content" to msg.content,
            "from" to (msg.nickname ?: msg.from_name ?: msg.from))
        when (msg.content_type) {
            "file" -> fields["fileName"] = runCatching { JSON.parseObject(msg.remark).getString("fileName") }.getOrNull()
            "voice" -> fields["length"] = msg.remark
            "video" -> fields["video_cover"] = msg.content
        }
        val text = JSON.toJSONString(fields)
        quote = text
        findViewById<View>(R.id.llChatQuote).visibility = View.VISIBLE
        bindQuote(text, findViewById(R.id.tvChatQuote), findViewById<ImageView>(R.id.ivChatQuote))
    }

    private fun closeQuote() {
        quote = null
        findViewById<View>(R.id.llChatQuote).visibility = View.GONE
    }

    override fun enterMultiSelect() {
        multiSelect = true
        findViewById<View>(R.id.llChatMulti).visibility = View.VISIBLE
        findViewById<View>(R.id.llChatInput).visibility = View.GONE
        adapter.notifyDataSetChanged()
    }

    private fun exitMultiSelect() {
        multiSelect = false
        data.forEach { it.isChecked = false }
        findViewById<View>(R.id.llChatMulti).visibility = View.GONE
        findViewById<View>(R.id.llChatInput).visibility = View.VISIBLE
        adapter.notifyDataSetChanged()
    }

    private fun selected() = MessageListFactory().apply { addAll(data.filter { it.isChecked }) }

    override fun showToast(text: String) = showToast(text, false)

    /**
     * Forwards the messages to a chat picked among the recent chats: own files not yet uploaded go
     * up first (forwardVoiceMsgs), then each goes out there as a new message.
     */
    fun forward(list: List<MsgBean>) {
        val chats = DbDao.getInstance(this)?.recentChatDao?.loadAll()?.mapNotNull { it.bean }.orEmpty()
        if (list.isEmpty() || chats.isEmpty()) return
        AlertDialog.Builder(this).setTitle("转发给").setItems(chats.map { it.name ?: it.id }.toTypedArray()) { _, i ->
            forwardTo(list, chats[i].type, chats[i].id)
        }.show()
    }

    /** Sends the messages into the chat [type] + [id], each as a new message there, once forwardVoiceMsgs has uploaded them. */
    private fun forwardTo(list: List<MsgBean>, type: String, id: String) {
        // the uploads report on their own threads
        forwardVoiceMsgs(list) { runOnUiThread {
            list.forEach { msg ->
                val copy = outgoing(0, msg.content, type, id) {
                    it.content_type = msg.content_type
                    it.remark = msg.remark
                }
                if (copy.key == key) show(copy)
                SocketThread.getInstance().sendMsg(copy)
            }
            showToast("已转发")
        } }
    }

    companion object {
        private const val PAGE = 20
        private const val PICK_FILE = 7
        private const val PICK_COLLECTION = 8

        fun formatSize(bytes: Long) = when {
            bytes >= 1 shl 20 -> "%.1fM".format(bytes / 1048576f)
            bytes >= 1 shl 10 -> "%.1fK".format(bytes / 1024f)
            else -> "${bytes}B"
        }
    }
}
