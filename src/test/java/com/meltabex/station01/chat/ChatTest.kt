/*
 * Drives the app's chat screens under Robolectric against the server held by standIn, with the app
 * signed in as 10001 and, in several tests, a raw OkHttp WebSocket for 10002 whose frames collect
 * in benFrames. Every test starts with annSignsIn, which registers this instance on EventBus and
 * waits for a MsgSyncEvent and a server-side socket for 10001. signOut then unregisters it, closes
 * Ben's socket and clears App.userId. Ben acts either through his socket or through call, which
 * posts a form to the backend with his seeded token. Results are checked on the open activity's
 * data, its rendered rows, DbDao and the server's tables.
 */
package com.meltabex.station01.chat

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.core.App
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.event.LoginEvent
import com.meltabex.station01.event.MsgSyncEvent
import com.meltabex.station01.event.ScoreEvent
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.TypeFragment
import com.meltabex.station01.module.chat.FileBrowserActivity
import com.meltabex.station01.module.chat.P2PActivity
import com.meltabex.station01.module.chat.P2PDetailsActivity
import com.meltabex.station01.module.chat.ShowPicActivity
import com.meltabex.station01.module.chat.ShowVideoActivity
import com.meltabex.station01.module.chat.TeamChatActivity
import com.meltabex.station01.module.chat.VoiceCallActivity
import com.meltabex.station01.module.chat.queryForbiddenState
import com.meltabex.station01.module.chat.setForbiddenUser
import com.meltabex.station01.module.user.CollectionActivity
import com.meltabex.station01.module.contact.NewNotifyActivity
import com.meltabex.station01.server.SocketThread
import com.yhao.floatwindow.FloatWindow
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import standin.chatSockets
import standin.deliver
import standin.pushAll
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The chat between Ann (the app, 10001) and Ben (a second client of the stand-in, 10002). */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * The annotation goes on the getter because JUnit only finds a rule through a public field or
     * method, not a Kotlin property.
     */
    @get:Rule
    val standIn = StandInRule()
    /**
     * One client serves both the form posts in call and Ben's WebSocket.
     */
    private val http = OkHttpClient()
    /**
     * Filled on OkHttp's listener thread while the test thread reads it, so the list has to
     * tolerate concurrent access.
     */
    private val benFrames = CopyOnWriteArrayList<JSONObject>()
    /**
     * Null until benConnects runs, so tests that never call it close nothing in signOut.
     */
    private var ben: WebSocket? = null

    @After
    fun signOut() {
        // annSignsIn registered this instance, so it has to leave the default bus before the next
        // test's instance registers.
        EventBus.getDefault().unregister(this)
        ben?.close(1000, null)
        // App.userId is global, so leaving 10001 set would carry the signed-in user into the next
        // test.
        App.userId = null
    }

    /**
     * Puts each pair into the intent as a string extra and returns the activity that
     * standIn.screen gives back; open(P2PActivity::class.java, "uid" to "10002") gives Ann's chat
     * with Ben.
     */
    private fun <T : Activity> open(type: Class<T>, vararg extras: Pair<String, String>): T =
        standIn.screen(Robolectric.buildActivity(type, Intent(standIn.app, type).apply { extras.forEach { putExtra(it.first, it.second) } }))

    /**
     * Every MsgSyncEvent posted while this instance is registered. annSignsIn waits for the first
     * one, and the reconnect tests wait for a size of 2, the second coming from the restarted
     * socket.
     */
    private val syncs = CopyOnWriteArrayList<MsgSyncEvent>()

    @Subscribe
    fun onSync(event: MsgSyncEvent) {
        syncs += event
    }

    /** Ann signs in on the app: the chat socket connects and pulls what waits for her. */
    private fun annSignsIn() {
        // The order matters: the server session and App.userId come first, then registration so
        // that onSync sees the sync, and only then LoginEvent, after which the chat socket is
        // expected to connect.
        standIn.signIn("10001")
        App.userId = "10001"
        EventBus.getDefault().register(this)
        EventBus.getDefault().post(LoginEvent(true))
        // Returns only once a sync has arrived and the server holds a socket for 10001, so later
        // sends do not race the connection.
        standIn.await { syncs.isNotEmpty() && standIn.server.chatSockets.any { it.uid == "10001" } }
    }

    private fun benConnects() {
        // newWebSocket returns before the socket is open, so a test that needs Ben online has to
        // wait on chatSockets, as the call test does.
        ben = http.newWebSocket(Request.Builder().url(standIn.server.wsBase + "ws/chat?token=seed-token-10002").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Each text frame is parsed as a JSON object; benFrame later reads its type
                    // and its data object.
                    benFrames += JSON.parseObject(text)
                }
            })
    }

    /** A call of the backend as [uid] (from the stand-in's seeded sessions). */
    private fun call(uid: String, path: String, vararg form: Pair<String, String>): JSONObject {
        // Each pair becomes a form field; with no pairs the body is an empty form.
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        // The backend takes the session from the token header seed-token-<uid>, so call("10002",
        // ...) acts as Ben and call("10001", ...) as Ann.
        val request = Request.Builder().url(standIn.server.base + path).header("token", "seed-token-$uid").post(body).build()
        // use closes the response after the whole body has been parsed; the tests read code (200
        // or 403 here) and data from the result.
        return http.newCall(request).execute().use { JSON.parseObject(it.body!!.string()) }
    }

    /**
     * Returns the data of the newest frame with a matching type, or null if none has arrived.
     * After two msg frames it returns the second one's data.
     */
    private fun benFrame(type: String) = benFrames.lastOrNull { it["type"] == type }?.getJSONObject("data")

    private fun openChat() = open(P2PActivity::class.java, "uid" to "10002")

    /**
     * Gathers the text of every TextView inside the message list, depth first, so an assertion can
     * look for a string anywhere in the bubbles.
     */
    private fun Activity.rowTexts(): List<String> {
        val list = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvChatMsgs)
        // Nothing lays the list out under Robolectric, so the manual measure and the 1080x4000
        // layout are what make the RecyclerView bind rows. Without them the list has no children
        // and the result is empty.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
        val texts = mutableListOf<String>()
        fun collect(v: android.view.View) {
            if (v is TextView) texts += v.text.toString()
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(list)
        return texts
    }

    /**
     * Covers both directions: Ann's send reaches Ben's socket, and Ben's send_msg reaches the open
     * chat, its rows and the stored message of list friend10002.
     */
    @Test
    fun aTextSentByOneShowsInTheOthersChat() {
        annSignsIn()
        benConnects()
        val chat = openChat()
        chat.findViewById<EditText>(R.id.etChatInput).setText("hello Ben")
        chat.findViewById<TextView>(R.id.tvChatSend).performClick()
        standIn.await { benFrame("msg")?.getString("content") == "hello Ben" }
        // The frame names the sender, so on Ben's side the message is from 10001.
        assertEquals("10001", benFrame("msg")!!.getString("from"))
        // Ann's copy takes the server's mid and counts as sent
        standIn.await { chat.data.last().msgStatus == 0 }
        // The local entry now carries the same mid that the server put on Ben's frame.
        assertEquals(benFrame("msg")!!.getString("mid"), chat.data.last().mid)

        // Ben sends through the REST endpoint, not through his socket, and the reply still has to
        // reach Ann's open chat.
        assertEquals(200, call("10002", "send_msg", "to" to "10001", "type" to "friend", "content_type" to "txt",
            "content" to "hi Ann", "verify" to "verify:1").getIntValue("code"))
        standIn.await { chat.data.any { it.content == "hi Ann" } }
        assertTrue("hi Ann" in chat.rowTexts())
        // The list id is the chat type followed by the other user's uid, so friend10002 is the
        // chat with Ben.
        assertEquals("hi Ann", DbDao.getInstance(standIn.app)!!.getMsg("friend10002")!!.content)
    }

    /**
     * Both sides take a message back, Ann through withdrawMsg and Ben through revoke_msg. Each
     * message turns into the notice text in the list, in the database and in the rows.
     */
    @Test
    fun revokeTurnsTheMessageIntoTheNoticeForBoth() {
        annSignsIn()
        benConnects()
        val chat = openChat()
        chat.findViewById<EditText>(R.id.etChatInput).setText("oops")
        chat.findViewById<TextView>(R.id.tvChatSend).performClick()
        // Waits for the sent status and for Ben's copy together, so the mid held by mine is the
        // server's.
        standIn.await { chat.data.last().msgStatus == 0 && benFrame("msg") != null }
        val mine = chat.data.last()
        chat.withdrawMsg(mine)
        // mine is the very object held in chat.data, so its content_type becoming notice shows
        // that the entry was changed in place.
        standIn.await { benFrame("revoke")?.getString("mid") == mine.mid && mine.content_type == "notice" }
        assertEquals("此消息已撤回", chat.data.last().content)
        assertEquals("此消息已撤回", DbDao.getInstance(standIn.app)!!.getMsgByMid(mine.mid)!!.content)
        assertTrue("此消息已撤回" in chat.rowTexts())

        // Ben takes his back too
        val his = call("10002", "send_msg", "to" to "10001", "type" to "friend", "content_type" to "txt", "content" to "sorry", "verify" to "v")
            .getJSONObject("data").getString("mid")
        standIn.await { chat.data.any { it.mid == his } }
        // revoke_msg takes the mid from the data of Ben's send reply.
        assertEquals(200, call("10002", "revoke_msg", "mid" to his).getIntValue("code"))
        standIn.await { chat.data.first { it.mid == his }.content == "此消息已撤回" }
        // nobody takes back another's message
        assertEquals(403, call("10001", "revoke_msg", "mid" to his).getIntValue("code"))
    }

    /**
     * Messages sent while Ann's socket is down are kept in the server's offline table. When
     * SocketThread starts again they are handed out with revokes and read marks, and each one only
     * once.
     */
    @Test
    fun afterAReconnectTheOfflineSyncBringsMissedMessagesRevokesAndReadMarks() {
        annSignsIn()
        val one = call("10002", "send_msg", "to" to "10001", "type" to "friend", "content_type" to "txt", "content" to "one", "verify" to "v1")
            .getJSONObject("data").getString("mid")
        val dao = DbDao.getInstance(standIn.app)!!
        standIn.await { dao.getMsgByMid(one) != null }
        // Delivered live and not yet seen, Ben's first message is stored as unread.
        assertEquals(false, dao.getMsgByMid(one)!!.isRead)

        // Stopping the socket and waiting until the server drops it sends the next messages to the
        // offline store instead of a live socket.
        SocketThread.getInstance().stop()
        standIn.await { standIn.server.chatSockets.none { it.uid == "10001" } }
        // The fields shared by both group sends to 30001; only content and verify differ per
        // message.
        val group = listOf("to" to "30001", "type" to "group", "content_type" to "txt")
        val two = call("10002", "send_msg", *(group + listOf("content" to "two", "verify" to "v2")).toTypedArray()).getJSONObject("data").getString("mid")
        val three = call("10002", "send_msg", *(group + listOf("content" to "three", "verify" to "v3")).toTypedArray()).getJSONObject("data").getString("mid")
        // Message three is taken back while Ann is offline, so the sync has to deliver it as the
        // notice text.
        call("10002", "revoke_msg", "mid" to three)
        // Ann reads Ben's message on another device
        call("10001", "read_msg", "uid" to "10002", "mid" to one)
        // and answers him there: her copy, the newest of the chat, waits for her too
        standIn.server.deliver("10001", "msg", call("10001", "send_msg", "to" to "10002", "type" to "friend", "content_type" to "txt",
            "content" to "mine", "verify" to "v4").getJSONObject("data"))
        // Nothing has reached the device while the socket was down.
        assertEquals(null, dao.getMsgByMid(two))

        // Restarting the socket produces the second MsgSyncEvent; the first came from annSignsIn.
        SocketThread.getInstance().start(standIn.app)
        standIn.await { syncs.size == 2 }
        assertTrue(dao.getMsgByMid(one)!!.isRead)
        assertEquals("two", dao.getMsgByMid(two)!!.content)
        assertEquals("此消息已撤回", dao.getMsgByMid(three)!!.content)
        // The recent entry for group30001 can only come from the sync, since the device had no
        // group messages before it.
        assertEquals("group30001", dao.getRecentChat("group30001")!!.listId)
        // Ann's own answer, the newest message of the chat with Ben, becomes that recent entry's
        // message.
        assertEquals("mine", dao.getRecentChat("friend10002")!!.bean.content)
        // handed out once
        assertTrue(standIn.server.state.table("offline").none { it["uid"] == "10001" })
    }

    /**
     * With no read_msg this time, missed messages stay unread and raise the unread count of the
     * recent entry.
     */
    @Test
    fun missedMessagesFromAFriendArriveUnread() {
        annSignsIn()
        SocketThread.getInstance().stop()
        standIn.await { standIn.server.chatSockets.none { it.uid == "10001" } }
        // Each text also serves as its verify value, so the two sends differ.
        val mids = listOf("one", "two").map {
            call("10002", "send_msg", "to" to "10001", "type" to "friend", "content_type" to "txt", "content" to it, "verify" to it)
                .getJSONObject("data").getString("mid")
        }
        SocketThread.getInstance().start(standIn.app)
        standIn.await { syncs.size == 2 }
        val dao = DbDao.getInstance(standIn.app)!!
        assertTrue(mids.none { dao.getMsgByMid(it)!!.isRead })
        assertTrue(dao.getRecentChat("friend10002")!!.bean.unread_count > 0)
    }

    /**
     * Clearing history in P2PDetailsActivity has to empty both the chat that is already open and
     * MainActivity's Recent tab.
     */
    @Test
    fun aClearedChatIsGoneFromTheOpenChatAndRecent() {
        annSignsIn()
        call("10002", "send_msg", "to" to "10001", "type" to "friend", "content_type" to "txt", "content" to "hi Ann", "verify" to "v1")
        val main = open(MainActivity::class.java)
        // The tab is found by the ordinal of TypeFragment.Recent, so the tab order has to follow
        // that enum.
        main.findViewById<com.google.android.material.tabs.TabLayout>(R.id.main_tabs).getTabAt(TypeFragment.Recent.ordinal)!!.select()
        val recent = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvRecent)
        // One row, for the chat with Ben.
        standIn.await { recent.adapter!!.itemCount == 1 }
        val chat = openChat()
        assertEquals(1, chat.data.size)
        open(P2PDetailsActivity::class.java, "uid" to "10002").findViewById<android.view.View>(R.id.viewClearHistory).performClick()
        // The clear only happens after the confirm button of the dialog is clicked.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.tv_confirm).performClick()
        // This is the chat built before the clear and never rebuilt, so it must have learned of
        // the clear while open.
        assertTrue(chat.data.isEmpty())
        assertEquals(0, recent.adapter!!.itemCount)
    }

    /**
     * An apply_friend from Ben raises Ann's counter in SpUtil and lists Ben's nickname in
     * NewNotifyActivity.
     */
    @Test
    fun aFriendApplicationReachesNewNotifyWithTheApplicantsName() {
        annSignsIn()
        assertEquals(200, call("10002", "apply_friend/10001", "msg" to "hi Ann").getIntValue("code"))
        // The counter key is applyFriendCount followed by Ann's uid, 10001.
        standIn.await { com.meltabex.station01.utils.SpUtil.getInt(standIn.app, "applyFriendCount10001", 0) == 1 }
        val list = open(NewNotifyActivity::class.java).findViewById<ListView>(R.id.lvNewNotify)
        standIn.await { list.adapter.getItem(0) == "Ben" }
    }

    /**
     * Picture and video bubbles start ShowPicActivity and ShowVideoActivity, with the message
     * content as the path or video extra.
     */
    @Test
    fun aTappedPictureOrVideoOpensIt() {
        annSignsIn()
        val chat = openChat()
        listOf("img" to "pic.jpg", "video" to "clip.mp4").forEach {
            // The content is a URL on the server, for example base + pic.jpg, and verify reuses
            // the file name.
            call("10002", "send_msg", "to" to "10001", "type" to "friend", "content_type" to it.first, "content" to standIn.server.base + it.second, "verify" to it.second)
        }
        standIn.await { chat.data.size == 2 }
        val list = chat.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvChatMsgs)
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        // For rows 0 and 1 it clicks the first child three ViewGroups deep and then takes the
        // intent the chat started. The walk follows the row layout exactly, so a change in nesting
        // changes which view is clicked.
        val opened = (0..1).map { i ->
            val row = list.findViewHolderForAdapterPosition(i)!!.itemView as android.view.ViewGroup
            ((row.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup).getChildAt(0).performClick()
            shadowOf(chat).nextStartedActivity
        }
        assertEquals(ShowPicActivity::class.java.name, opened[0].component!!.className)
        assertEquals(standIn.server.base + "pic.jpg", opened[0].getStringExtra("path"))
        assertEquals(ShowVideoActivity::class.java.name, opened[1].component!!.className)
        assertEquals(standIn.server.base + "clip.mp4", opened[1].getStringExtra("video"))
    }

    /**
     * A file message stored locally with a path and msgStatus 2 is forwarded. It has to be
     * uploaded first, then sent with the uploaded URL as content, and that URL is written back to
     * the stored row.
     */
    @Test
    fun forwardingAFileThatNeverWentOutUploadsItThenSendsIt() {
        annSignsIn()
        benConnects()
        val file = File(standIn.app.cacheDir, "notes.txt").apply { writeText("match notes") }
        val dao = DbDao.getInstance(standIn.app)!!
        val unsent = MsgBean().apply {
            mid = "local1"; type = "friend"; from = "10001"; to = "10002"; orientation = 1; msgStatus = 2
            content_type = "file"; content = file.path; remark = "{\"fileName\":\"notes.txt\"}"
            timestamp = (System.currentTimeMillis() / 1000).toInt()
        }
        // Saving both the message and the recent entry under friend10002 lets the chat show the
        // message when it opens.
        dao.saveMsg("friend10002", unsent)
        dao.saveRecent("friend10002", unsent.timestamp, false, unsent)
        val chat = openChat()
        chat.forwardMsg(chat.data.last())
        // Takes the first item of the dialog that forwardMsg opens.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // awaitUpload is used instead of standIn.await because an upload happens before the send.
        awaitUpload { benFrame("msg") != null }
        val sent = benFrame("msg")!!
        assertEquals("file", sent.getString("content_type"))
        assertEquals("notes.txt", JSON.parseObject(sent.getString("remark")).getString("fileName"))
        val url = sent.getString("content")
        assertEquals(url, dao.getMsgByMid("local1")!!.content)
        // Fetching the URL returns the bytes written earlier, so the file itself was stored and
        // not only its name.
        assertEquals("match notes", http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() })
    }

    /**
     * sendFile shows the message as uploading (msgStatus 1) at once, then as sent (0) with the URL
     * as its content.
     */
    @Test
    fun aFileSentFromTheChatGoesUpThenOutWithItsUrl() {
        annSignsIn()
        benConnects()
        val chat = openChat()
        val file = File(standIn.app.cacheDir, "plan.pdf").apply { writeText("4-4-2") }
        chat.sendFile(file.path, "application/pdf")
        assertEquals(1, chat.data.last().msgStatus)
        awaitUpload { chat.data.last().msgStatus == 0 }
        val sent = benFrame("msg")!!
        assertEquals("file", sent.getString("content_type"))
        // The remark's fileType, pdf, matches the extension of plan.pdf.
        assertEquals("pdf", JSON.parseObject(sent.getString("remark")).getString("fileType"))
        assertEquals(sent.getString("content"), chat.data.last().content)
        assertEquals("4-4-2", http.newCall(Request.Builder().url(sent.getString("content")).build()).execute().use { it.body!!.string() })
        // its bubble names the file and opens it in the file viewer
        assertTrue("plan.pdf" in chat.rowTexts())
        val list = chat.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvChatMsgs)
        val row = list.findViewHolderForAdapterPosition(chat.data.size - 1)!!.itemView as android.view.ViewGroup
        (row.getChildAt(0) as android.view.ViewGroup).getChildAt(0).performClick()
        val opened = shadowOf(chat).nextStartedActivity
        assertEquals(FileBrowserActivity::class.java.name, opened.component!!.className)
        assertEquals(chat.data.last().content, opened.getStringExtra("path"))
    }

    /** Like standIn.await, for up to a minute: the first upload loads the storage SDK. */
    private fun awaitUpload(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs the tasks queued on the main looper between checks; without this, results
            // posted to the UI thread never run and done never turns true.
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /**
     * A score frame pushed to every chat socket has to come out as a ScoreEvent on EventBus, with
     * the pushed array as its data.
     */
    @Test
    fun aScorePushOfTheChatSocketReachesTheLiveTab() {
        val scores = CopyOnWriteArrayList<ScoreEvent>()
        // A separate subscriber object, registered only for this test, so this instance's own
        // subscription is left alone.
        val subscriber = object {
            @Subscribe
            fun onScore(event: ScoreEvent) {
                scores += event
            }
        }
        annSignsIn()
        EventBus.getDefault().register(subscriber)
        // finally unregisters it even when the wait or an assertion fails, since signOut only
        // removes this instance.
        try {
            standIn.server.pushAll("score", listOf(mapOf("id" to 7, "home_score" to 1)))
            standIn.await { scores.isNotEmpty() }
            // data is the array's JSON text, so id 7 comes back from its first element.
            assertEquals(7, JSON.parseArray(scores[0].data).getJSONObject(0).getIntValue("id"))
        } finally {
            EventBus.getDefault().unregister(subscriber)
        }
    }

    /**
     * Ann mutes Ben in 30001 and queryForbiddenState reports 1. Then, as Ben, a send ends as
     * unsent with a toast, and nothing reaches the server.
     */
    @Test
    fun theGroupOwnerMutesAMemberWhoseMessageThenStaysUnsent() {
        annSignsIn()
        val team = open(TeamChatActivity::class.java, "gid" to "30001", "name" to "Fans")
        var reply = ""
        // The callback hands over the server's message; only the first argument is kept.
        team.setForbiddenUser("30001", "10002", 10) { msg, _ -> reply = msg }
        standIn.await { reply.isNotEmpty() }
        assertEquals("该用户已被禁言成功", reply)
        // -1 means no answer has come yet; the expected answer for a muted member is 1.
        var muted = -1
        team.queryForbiddenState("30001", "10002") { muted = it }
        standIn.await { muted != -1 }
        assertEquals(1, muted)

        // Ben, muted, writes in the group
        SocketThread.getInstance().stop()
        standIn.signIn("10002")
        App.userId = "10002"
        val his = open(TeamChatActivity::class.java, "gid" to "30001")
        his.findViewById<EditText>(R.id.etChatInput).setText("let me talk")
        his.findViewById<TextView>(R.id.tvChatSend).performClick()
        // msgStatus 2 marks the send the server refused.
        standIn.await { his.data.last().msgStatus == 2 }
        assertEquals("你已被禁言", ShadowToast.getTextOfLatestToast())
        // No row in the server's messages table holds this text.
        assertTrue(standIn.server.state.table("messages").none { it["content"] == "let me talk" })
    }

    /**
     * The collect button starts CollectionActivity for a result. The test runs that picker, taps
     * the saved message, confirms, and hands the result back to the chat, which then has to send
     * it to Ben.
     */
    @Test
    fun aSavedMessagePickedFromTheInputRowGoesOutToBen() {
        annSignsIn()
        benConnects()
        // The only collection entry, so it is at row 0 of the picker.
        DbDao.getInstance(standIn.app)!!.saveCollection(MsgBean().apply { mid = "c1"; content_type = "txt"; content = "see you at eight"; remark = "" })
        val chat = openChat()
        chat.findViewById<View>(R.id.tvChatCollect).performClick()
        val pick = shadowOf(chat).nextStartedActivityForResult
        val picker = standIn.screen(Robolectric.buildActivity(CollectionActivity::class.java, pick.intent))
        picker.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.q5).apply { measure(0, 0); layout(0, 0, 1080, 4000) }
            .findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvConfirm).performClick()
        // Robolectric does not pass results between activities by itself, so receiveResult gives
        // the picker's result intent to the chat with RESULT_OK.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        standIn.await { benFrame("msg")?.getString("content") == "see you at eight" }
        assertTrue("see you at eight" in chat.rowTexts())
    }

    /**
     * An outgoing call left with back before it is answered must hang up and clear the calls
     * table. An incoming call that is accepted and then left stays alive behind a FloatWindow
     * whose tap starts VoiceCallActivity again.
     */
    @Test
    fun leavingACallBeforeTheAnswerHangsUpAndDuringItShowsItsBubbleWhoseTapReturnsToIt() {
        annSignsIn()
        benConnects()
        // Ben has to be online for the voice frames to reach his socket.
        standIn.await { standIn.server.chatSockets.any { it.uid == "10002" } }
        val chat = openChat()
        chat.findViewById<View>(R.id.tvChatCall).performClick()
        val calling = Robolectric.buildActivity(VoiceCallActivity::class.java, shadowOf(chat).nextStartedActivity).setup()
        // The calls table is read while holding the state's monitor, because other threads may
        // change it.
        standIn.await { synchronized(standIn.server.state) { standIn.server.state.table("calls").isNotEmpty() } }
        calling.get().onBackPressed()
        standIn.await { benFrame("voice")?.getString("event") == "hangup" }
        assertTrue(calling.get().isFinishing && synchronized(standIn.server.state) { standIn.server.state.table("calls").isEmpty() })
        // The finished first call activity is torn down before the second call arrives.
        calling.pause().stop().destroy()
        // Ben calls Ann. The app starts VoiceCallActivity from its application context, so the
        // intent is read from the application's shadow, not from the chat.
        call("10002", "push_voice_event", "id" to "10001", "type" to "1", "event" to "call")
        standIn.await { shadowOf(standIn.app).peekNextStartedActivity()?.component?.className == VoiceCallActivity::class.java.name }
        val ring = standIn.screen(Robolectric.buildActivity(VoiceCallActivity::class.java, shadowOf(standIn.app).nextStartedActivity))
        ring.findViewById<View>(R.id.tvCallAccept).performClick()
        // A time above 0 on the single call row marks the call as answered.
        standIn.await { standIn.server.state.table("calls").single().getLongValue("time") > 0 }
        // The overlay permission has to be granted before the float window can show.
        ShadowSettings.setCanDrawOverlays(true)
        ring.onBackPressed()
        assertTrue(!ring.isFinishing && FloatWindow.get().isShowing)
        FloatWindow.get().view.performClick()
        assertEquals(VoiceCallActivity::class.java.name, shadowOf(ring).nextStartedActivity.component!!.className)
    }
}
