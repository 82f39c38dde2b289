/*
 * Drives BallInfoActivity, the live room, under Robolectric against the standIn server. The tests
 * cover the extras a match passes, chat history, sends over the chat socket, friend requests,
 * pushed scores, moderation, switching anchors, duplicate messages, join tips, the floating player
 * and the call bubble. Each room built by open() is kept in screens so reset() can tear it down.
 * reset() also clears the token, user id, role, prefs, overlay permission, float windows and the
 * socket singleton that tests change. Most tests first await the 20 history rows of room-501,
 * because history arrives asynchronously and later row indices depend on it.
 */
package com.meltabex.station01.room

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.core.App
import com.meltabex.station01.module.ballInfo.BallInfoActivity
import com.meltabex.station01.module.ballInfo.LeagueListFrag
import com.meltabex.station01.entity.LiveDetailsBean
import com.meltabex.station01.utils.SpUtil
import com.meltabex.station01.widget.TabLiveStripExtends
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import com.meltabex.station01.config.AppContext
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowLooper
import org.greenrobot.eventbus.EventBus
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.event.RoomMessageEvent
import com.meltabex.station01.widget.DanmakuVideoPlayer
import com.meltabex.station01.widget.FloatPlayerView
import com.meltabex.station01.widget.FloatingVideo
import com.yhao.floatwindow.FloatWindow
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import android.widget.EditText
import com.meltabex.station01.event.LoginEvent
import com.meltabex.station01.server.SocketThread
import standin.chatSockets
import standin.matchFeed
import com.meltabex.station01.module.chat.VoiceCallActivity
import com.meltabex.station01.module.chat.showVoiceCallFloat
import com.meltabex.station01.widget.FloatCallView
import org.robolectric.Shadows.shadowOf

/** The live room as the recommend page opens it (a match's anchor), against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveRoomTest {
    @get:Rule
    val standIn = StandInRule()

    private val screens = mutableListOf<ActivityController<BallInfoActivity>>()

    @After
    fun reset() {
        // Runs each controller through pause, stop and destroy, so no room from one test stays
        // alive while the next one runs.
        screens.forEach { it.pause().stop().destroy() }
        SpUtil.putString(standIn.app, "token", "")
        App.userId = null
        AppContext.setRole(0)
        // Puts back the prefs flags and the overlay permission that tests change, so results do
        // not depend on test order.
        SpUtil.put(standIn.app, "roomChatJoinHintnull", false)
        SpUtil.put(standIn.app, "floatingEnable", true)
        ShadowSettings.setCanDrawOverlays(false)
        // Leaving a playing room creates the named window and showVoiceCallFloat creates the
        // default one, so both are destroyed.
        FloatWindow.destroy("float_window_video")
        FloatWindow.destroy()
        SocketThread.getInstance().stop()
    }

    /**
     * Besides the rule's own sign-in, this sets App.userId and the AppContext role;
     * moderationRemovesAMessage passes role 1 to get the delete action.
     */
    private fun signIn(uid: String, role: Int = 0) {
        standIn.signIn(uid)
        App.userId = uid
        AppContext.setRole(role)
    }

    /** Row [i] of the chat (0 = newest) as the list binds it. */
    private fun BallInfoActivity.row(i: Int) = findViewById<RecyclerView>(R.id.rvMsg).row(i)

    /**
     * Clicks child i of the view group that is the strip's first child; the tests use index 4 for
     * the anchor chat entry and 5 for the anchor list.
     */
    private fun BallInfoActivity.tab(i: Int) =
        ((findViewById<TabLiveStripExtends>(R.id.tabStrip).getChildAt(0)) as ViewGroup).getChildAt(i).performClick()

    /**
     * Creates and binds a new holder for position i instead of laying the list out, so any
     * position can be read without measuring; clicks on it reach only listeners that binding
     * attached.
     */
    private fun RecyclerView.row(i: Int): View =
        adapter!!.let { a -> a.createViewHolder(this, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }.itemView }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The extras RecommendFrag passes for a live match: id, memberId, state, type, url. */
    private fun open(): BallInfoActivity {
        // The url is the server's live/a301.m3u8; the floating-player test later expects this
        // exact string on the float view and in the reopen intent.
        val intent = Intent(standIn.app, BallInfoActivity::class.java).putExtra("id", "3001").putExtra("memberId", "a301")
            .putExtra("state", 2).putExtra("type", "1").putExtra("url", standIn.server.base + "live/a301.m3u8")
        // setup() takes the activity through create, start and resume, and the controller is kept
        // so reset() can destroy it.
        return Robolectric.buildActivity(BallInfoActivity::class.java, intent).also { screens += it }.setup().get()
    }

    private fun BallInfoActivity.rows() = findViewById<RecyclerView>(R.id.rvMsg).adapter!!

    private fun BallInfoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun roomOpensWithDetailsAndHistory() {
        val room = open()
        standIn.await { room.rows().itemCount == 20 }
        assertEquals("Cai", room.text(R.id.tvNickname))
        assertEquals("东港队", room.text(R.id.tvHomeName))
        assertEquals("1", room.text(R.id.tvHomeScore))
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.tvHomeScore).visibility)
        assertEquals("1.3k", room.text(R.id.tvViewer))
    }

    @Test
    fun aBannersRoomOpensByTheAnchorsUid() {
        // a banner of jump_type 1 passes the anchor's uid alone (RecommendFrag)
        val intent = Intent(standIn.app, BallInfoActivity::class.java).putExtra("memberId", "10005")
        // Only memberId is passed, so the test waits for the nickname that the room loads from the
        // server for uid 10005.
        val room = Robolectric.buildActivity(BallInfoActivity::class.java, intent).also { screens += it }.setup().get()
        standIn.await { room.text(R.id.tvNickname) == "Eve" }
    }

    @Test
    fun aSentMessageComesBackOverTheChatSocket() {
        signIn("10001")
        val room = open()
        EventBus.getDefault().post(LoginEvent(true)) // the chat socket connects as after a login; the room joins its topic
        // Waits for both the history and a server socket subscribed to room-501, so the send
        // happens only after the room has joined its topic.
        standIn.await { room.rows().itemCount == 20 && standIn.server.chatSockets.any { "room-501" in it.topics } }
        room.findViewById<EditText>(R.id.etContent).setText("goal!")
        room.findViewById<View>(R.id.tvSend).performClick()
        // The count going from 20 to 21 shows the echo arrived as a new row; row 0 is the newest,
        // so it holds the sent text.
        standIn.await { room.rows().itemCount == 21 }
        assertTrue(room.row(0).text(R.id.tv_content).endsWith("goal!"))
        assertNotNull(standIn.server.state.table("room_msgs").find { it["content"] == "goal!" && it["from"] == "10001" })
    }

    @Test
    fun aFriendRequestGoesToTheAnchor() {
        signIn("10001")
        val room = open()
        standIn.await { room.rows().itemCount == 20 }
        room.tab(4)
        room.findViewById<View>(R.id.tvAnchorChat).performClick()
        // The reason dialog opened by tvAnchorChat is the latest dialog; its confirm button sends
        // the request.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_reason).setText("hi Cai")
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        standIn.await { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "好友请求发送成功" }
        val apply = standIn.server.state.table("friend_applies").single()
        // The server's only friend_applies row must go from the signed-in uid 10001 to 10003, the
        // anchor of this room, carrying the typed reason.
        assertEquals(listOf("10001", "10003", "hi Cai"), listOf(apply["from"], apply["to"], apply["msg"]))
    }

    @Test
    fun aPushedScoreShowsInTheBadges() {
        val room = open()
        // Also waits until the match feed has an init for app_fmatches_3001, so the change pushed
        // next reaches a room that is already listening.
        standIn.await { room.rows().itemCount == 20 && "app_fmatches_3001" in standIn.server.matchFeed.inits }
        // Only home_score and away_red change, so the away score must stay 0 while the away red
        // badge appears with 1.
        standIn.server.matchFeed.change(3001, mapOf("home_score" to 2, "away_red" to 1))
        standIn.await { room.text(R.id.tvHomeScore) == "2" }
        assertEquals("0", room.text(R.id.tvAwayScore))
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.tvAwayRed).visibility)
        assertEquals("1", room.text(R.id.tvAwayRed))
    }

    @Test
    fun moderationRemovesAMessage() {
        signIn("10001", role = 1)
        val room = open()
        standIn.await { room.rows().itemCount == 20 }
        // Row 1 is the second newest, message 23. Deleting it leaves 19 rows, moves message 22
        // into row 1 and removes rm23 from the server.
        assertTrue(room.row(1).text(R.id.tv_content).contains("message 23"))
        room.row(1).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_delete).performClick()
        standIn.await { room.rows().itemCount == 19 }
        assertTrue(room.row(1).text(R.id.tv_content).contains("message 22"))
        assertNull(standIn.server.state.find("room_msgs", "mid", "rm23"))
    }

    @Test
    fun switchingAnchorOpensTheOtherRoom() {
        val room = open()
        standIn.await { room.rows().itemCount == 20 }
        room.tab(5)
        val anchors = room.findViewById<RecyclerView>(R.id.recycler_view)
        // Two anchors are listed and row 0, the current room, shows iv_playing; after a tap on row
        // 1 the marker moves there.
        assertEquals(2, anchors.adapter!!.itemCount)
        assertEquals(View.VISIBLE, anchors.row(0).findViewById<View>(R.id.iv_playing).visibility)
        anchors.row(1).performClick()
        // Room 502's history holds a single message, so a count of 1 shows the room's data was
        // replaced and not appended.
        standIn.await { room.rows().itemCount == 1 }
        assertEquals("Dan", room.text(R.id.tvNickname))
        assertTrue(room.row(0).text(R.id.tv_content).contains("hello from room 502"))
        assertEquals(View.VISIBLE, anchors.row(1).findViewById<View>(R.id.iv_playing).visibility)
        // no anchors any more: the list is emptied and redrawn
        var redrawn = false
        // The observer proves the adapter raised a full change, not just that the count reads
        // zero.
        anchors.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() { override fun onChanged() { redrawn = true } })
        // An empty LiveDetailsBean passed to the league fragment stands for a room with no
        // anchors.
        room.supportFragmentManager.fragments.filterIsInstance<LeagueListFrag>().single().updateData(null, LiveDetailsBean())
        assertTrue(redrawn && anchors.adapter!!.itemCount == 0)
    }

    /**
     * Builds a room-501 event from uid 10009 with type txt and content "hi <mid>" unless given,
     * for injecting live messages straight into EventBus.
     */
    private fun message(mid: String, type: String = "txt", content: String = "hi $mid") = RoomMessageEvent(MsgBean().apply {
        this.mid = mid; roomId = "room-501"; from = "10009"; nickname = "Zed"; content_type = type; this.content = content; platform = "1"
    })

    @Test
    fun historyRowsAreMarkedWithTheSendersRoles() {
        val room = open()
        standIn.await { room.rows().itemCount == 20 }
        // newest first: rm24 the anchor a301, rm23 Ivy, rm22 Hal (assistant), rm21 Gus (service), rm20 Ben (manager)
        assertEquals(listOf("主播", "普通", "助理", "客服", "管理员"), (0..4).map { room.row(it).text(R.id.tv_type) })
    }

    @Test
    fun liveMessagesAreTakenOncePerMid() {
        val room = open()
        standIn.await { room.rows().itemCount == 20 }
        // The count is read right after each post with no await, so these asserts expect the post
        // to be handled on the posting thread. rm24 is already in history and leaves 20 rows;
        // rm900 is new and makes 21.
        EventBus.getDefault().post(message("rm24"))
        assertEquals(20, room.rows().itemCount)
        EventBus.getDefault().post(message("rm900"))
        assertEquals(21, room.rows().itemCount)
        assertTrue(room.row(0).text(R.id.tv_content).endsWith("hi rm900"))
    }

    @Test
    fun joinTipsShowForThreeSecondsUnlessTurnedOff() {
        val room = open()
        standIn.await { room.rows().itemCount == 20 }
        val tip = room.findViewById<TextView>(R.id.tvSystemTip)
        // A system message with join text must show in tvSystemTip and not be added as a chat row.
        EventBus.getDefault().post(message("s1", "system", "欢迎Zed加入聊天室"))
        assertEquals(View.VISIBLE, tip.visibility)
        assertTrue(tip.text.contains("Zed"))
        assertEquals("a join tip is no chat row", 20, room.rows().itemCount)
        // Sleeps just past the three seconds the test name gives, then waits for the tip to hide.
        Thread.sleep(3200)
        standIn.await { tip.visibility == View.GONE }
        // After ivJoinHint is clicked, a second join message must leave the tip hidden.
        room.findViewById<View>(R.id.ivJoinHint).performClick()
        EventBus.getDefault().post(message("s2", "system", "欢迎Amy加入聊天室"))
        assertEquals(View.GONE, tip.visibility)
    }

    /** Leaving a playing room: the overlay-permission question, the floating player, or nothing when turned off. */
    @Test
    fun leavingAPlayingRoomFloatsThePlayerOnlyWhenAllowed() {
        // Waits until history is loaded and the player reports a playing state, so onBackPressed
        // takes the floating path.
        fun playing(): BallInfoActivity = open().also { r ->
            standIn.await { r.rows().itemCount == 20 && r.findViewById<DanmakuVideoPlayer>(R.id.videoPlayer).isInPlayingState }
        }
        val asking = playing()
        // Without overlay permission the room does not finish; it shows the dialog holding
        // ll_check.
        asking.onBackPressed()
        assertFalse("no permission: it asks first", asking.isFinishing)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_check))

        ShadowSettings.setCanDrawOverlays(true)
        // With permission granted but floatingEnable off, back finishes the room and creates no
        // video window.
        SpUtil.put(standIn.app, "floatingEnable", false)
        val off = playing()
        off.onBackPressed()
        assertTrue(off.isFinishing)
        assertEquals(null, FloatWindow.get("float_window_video"))

        // With both enabled, back finishes the room and shows a FloatPlayerView that holds the
        // url, contentId and memberId needed to reopen it.
        SpUtil.put(standIn.app, "floatingEnable", true)
        val floating = playing()
        floating.onBackPressed()
        assertTrue(floating.isFinishing)
        val window = FloatWindow.get("float_window_video")!!
        val view = window.view as FloatPlayerView
        assertTrue(window.isShowing)
        assertEquals(standIn.server.base + "live/a301.m3u8", view.url)
        assertEquals("the player has it", view.url, view.findViewById<FloatingVideo>(R.id.floatingVideo).url)
        assertEquals("3001", view.contentId)
        assertEquals("a301", view.memberId)
        // a tap on the floating player, once it plays (a second after it shows), opens the room again
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
        view.performClick()
        // The room has finished, so the reopen intent is read from the application shadow.
        val again = shadowOf(standIn.app).nextStartedActivity
        assertEquals(BallInfoActivity::class.java.name, again.component!!.className)
        assertEquals("a301", again.getStringExtra("memberId"))
        assertEquals(view.url, again.getStringExtra("url"))
    }

    /** The call bubble: without overlay permission the call screen opens instead; with it the bubble counts the call time and a tap opens the call screen. */
    @Test
    fun theCallBubbleNeedsOverlayPermission() {
        // Any plain Activity can host the call float; nothing in it depends on the room.
        val screen = Robolectric.buildActivity(android.app.Activity::class.java).setup().get() // the call screen going small
        // The call began 65 s ago, so the timer shows minutes 01 and seconds 05 or a little more;
        // the regex 01:0\d allows up to 69 s.
        val started = System.currentTimeMillis() - 65_000
        showVoiceCallFloat(screen, null, started, "friend")
        // Without overlay permission, showVoiceCallFloat starts VoiceCallActivity from the host
        // instead of showing a bubble.
        assertEquals(VoiceCallActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        FloatWindow.destroy()

        ShadowSettings.setCanDrawOverlays(true)
        showVoiceCallFloat(screen, null, started, "friend")
        val bubble = FloatWindow.get()!!.view as FloatCallView
        assertTrue(FloatWindow.get()!!.isShowing)
        assertTrue(bubble.findViewById<TextView>(R.id.tvCallTime).text.matches(Regex("01:0\\d"))) // a call of 65 s and then some
        // With permission, nothing starts until the bubble is tapped; the tap then starts
        // VoiceCallActivity through the application.
        assertNull(shadowOf(standIn.app).nextStartedActivity)
        bubble.performClick()
        assertEquals(VoiceCallActivity::class.java.name, shadowOf(standIn.app).nextStartedActivity.component!!.className)
    }
}
