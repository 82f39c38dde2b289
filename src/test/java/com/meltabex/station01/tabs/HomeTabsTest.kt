/*
 * Opens MainActivity under Robolectric on the Recommend, Me, Recent and Contact tabs. It checks
 * what each tab shows from the standIn server and which screens its taps start. open() picks the
 * tab by TypeFragment ordinal and drains the main looper. The RecyclerView.text helper forces a
 * measure and layout, so rows have bound holders before they are read. Other tests call bindItem
 * directly for the recent-row preview rules, create a group through the plus menu, and follow the
 * QR scan flow from the camera permission to the login confirm screen. reset() clears the token,
 * shareElements, the socket singleton and App.userId between tests.
 */
package com.meltabex.station01.tabs

import android.widget.TextView
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import app.recent.bindItem
import app.recent.showMoreDialog
import app.ui.banner.BannerViewHolder
import com.meltabex.station01.core.App
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.RecentChatBean
import com.meltabex.station01.event.ApplyCountEvent
import com.meltabex.station01.event.LoginEvent
import com.meltabex.station01.module.chat.P2PActivity
import com.meltabex.station01.module.chat.TeamChatActivity
import com.meltabex.station01.module.chat.group.CreateGroupChatActivity
import com.meltabex.station01.module.chat.newFriends.NewFriendsActivity
import com.meltabex.station01.module.contact.UserDetailsActivity
import com.meltabex.station01.server.SocketThread
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import standin.chatSockets
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.extension.shareElements
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.TypeFragment
import com.meltabex.station01.module.recommend.RecommendFrag
import com.meltabex.station01.module.ballInfo.BallInfoActivity
import com.meltabex.station01.module.replay.ReplayActivity
import com.meltabex.station01.utils.SpUtil
import com.meltabex.station01.utils.CacheUtil
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.module.user.OtherSetActivity
import com.youth.banner.Banner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import android.Manifest
import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.meltabex.station01.module.chat.AlbumActivity
import com.meltabex.station01.module.windows.PCLoginConfirmAct
import com.meltabex.zxing.activity.ScanActivity

/** The Recommend, Me, Recent and Contact tabs as MainActivity opens them, showing the stand-in's data. */
@RunWith(RobolectricTestRunner::class)
class HomeTabsTest {
    @get:Rule
    val standIn = StandInRule()

    @After
    fun reset() {
        SpUtil.putString(standIn.app, "token", "")
        // The replay tap adds entries to shareElements and the test counts them, so a leftover
        // list would change that count.
        shareElements.clear()
        SocketThread.getInstance().stop()
        App.userId = null
    }

    /**
     * The tab index is TypeFragment.ordinal, so the enum order must match the tab order in
     * main_tabs.
     */
    private fun open(type: TypeFragment): MainActivity {
        val main = standIn.screen(Robolectric.buildActivity(MainActivity::class.java))
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(type.ordinal)!!.select()
        // Idling lets the selected tab's fragment attach before views are looked up.
        ShadowLooper.idleMainLooper()
        return main
    }

    private fun RecyclerView.text(position: Int, id: Int): String {
        // Without a measure and layout the list has no holders and
        // findViewHolderForAdapterPosition returns null; 1080 by 4000 px is tall enough for the
        // positions these tests read.
        measure(0, 0); layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
    }

    @Test
    fun recommendTabShowsBannerHotMatchesAndLivesAndOpensThem() {
        val main = open(TypeFragment.Recommend)
        val grid = main.findViewById<RecyclerView>(R.id.recyclerView)
        val hot = main.findViewById<RecyclerView>(R.id.snapRecyclerView)
        // Waits for the grid's 6 items and the hot list's 2, both loaded asynchronously.
        standIn.await { grid.adapter!!.itemCount == 6 && hot.adapter!!.itemCount == 2 }
        assertEquals(4, main.findViewById<Banner<*, *>>(R.id.banner).realCount)
        assertEquals("城市联赛 东港队 VS 西山队", grid.text(1, R.id.tvTitle))
        assertEquals("东港队", hot.text(0, R.id.tvHomeTeam))

        // Position 1 is a live match and opens BallInfoActivity with memberId and id; position 4
        // is a replay and opens ReplayActivity with an int id.
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val room = shadowOf(main).nextStartedActivity
        assertEquals(BallInfoActivity::class.java.name, room.component!!.className)
        assertEquals("a301", room.getStringExtra("memberId"))
        assertEquals("3001", room.getStringExtra("id"))

        grid.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        val replay = shadowOf(main).nextStartedActivity
        assertEquals(ReplayActivity::class.java.name, replay.component!!.className)
        assertEquals(7001, replay.getIntExtra("id", 0))
        assertEquals(5, shareElements.size)

        // a refresh that brings no banners empties the banner
        synchronized(standIn.server.state) { listOf("anchors", "replays", "banners").forEach { standIn.server.state.table(it).clear() } }
        // Reloads the page with no anchors, replays or banners; the grid drops to one item and the
        // banner must become empty instead of keeping the old four.
        main.supportFragmentManager.fragments.filterIsInstance<RecommendFrag>().first().loadData(0)
        standIn.await { standIn.quiet() && grid.adapter!!.itemCount == 1 }
        // Drains pending main-thread work so the banner's update has run before realCount is read.
        ShadowLooper.idleMainLooper()
        assertEquals(0, main.findViewById<Banner<*, *>>(R.id.banner).realCount)
    }

    @Test
    fun meTabShowsTheSignedInUserFromTheServerAndOpensItsEntries() {
        standIn.signIn("10001")
        CacheUtil.clear(standIn.app, "userCache")
        // The expected nickname is read from the server state rather than written out, so the test
        // follows the server data.
        val nickname = synchronized(standIn.server.state) { standIn.server.state.find("users", "uid", "10001")!!.getString("nickname") }
        val main = open(TypeFragment.Me)
        standIn.await { main.findViewById<TextView>(R.id.tv_name)?.text?.toString() == nickname }
        assertEquals(nickname, CacheUtil.getObject(standIn.app, "userCache", ExtUserBean::class.java)!!.nickname)

        main.findViewById<android.view.View>(R.id.center_other_set).performClick()
        assertEquals(OtherSetActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /**
     * Signs in uid 10001 on both the rule and App.userId and returns the local DbDao singleton for
     * seeding friends.
     */
    private fun signInAnn(): DbDao {
        standIn.signIn("10001")
        App.userId = "10001"
        return DbDao.getInstance(standIn.app)!!
    }

    @Test
    fun recentTabShowsTheChatsWithPreviewAndBadgeAndOpensThem() {
        signInAnn()
        EventBus.getDefault().post(LoginEvent(true))
        // Waits until the server holds a chat socket for 10001, so messages sent next are
        // delivered to the app.
        standIn.await { standIn.server.chatSockets.any { it.uid == "10001" } }
        val main = open(TypeFragment.Recent)
        val list = main.findViewById<RecyclerView>(R.id.rvRecent)
        // Sends straight to the server's send_msg with uid 10002's token, outside the app, and
        // closes the response; verify repeats the content.
        fun send(to: String, type: String, content: String) = OkHttpClient().newCall(Request.Builder().url(standIn.server.base + "send_msg")
            .header("token", "seed-token-10002").post(FormBody.Builder().add("to", to).add("type", type).add("content_type", "txt")
                .add("content", content).add("verify", content).build()).build()).execute().close()
        send("10001", "friend", "hi Ann")
        // The first friend message makes one recent row, named after the sender, with the text as
        // preview and an unread count of 1.
        standIn.await { list.adapter!!.itemCount == 1 }
        val ben = synchronized(standIn.server.state) { standIn.server.state.find("users", "uid", "10002")!!.getString("nickname") }
        assertEquals(ben, list.text(0, R.id.tv_recent_name))
        assertEquals("hi Ann", list.text(0, R.id.tv_recent_desc))
        assertEquals("1", list.text(0, R.id.tv_recent_count))

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val chat = shadowOf(main).nextStartedActivity
        assertEquals(P2PActivity::class.java.name, chat.component!!.className)
        assertEquals("10002", chat.getStringExtra("uid"))

        // a group whose chat was never opened here is named by the message
        send("30001", "group", "hi Fans")
        // The order of the two rows is not assumed, so the group name is looked for in either row.
        standIn.await { list.adapter!!.itemCount == 2 }
        assertTrue((0..1).any { list.text(it, R.id.tv_recent_name) == "Fans" })
    }

    @Test
    fun contactTabShowsTheFriendsAndOpensItsEntries() {
        val dao = signInAnn()
        // the user herself and someone who wrote are stored, but only Ben is a friend
        dao.saveFriend("10001", null, "Ann", true)
        dao.saveFriend("10003", null, "安妮", true)
        standIn.befriend("10002")
        // The badge count is read from prefs under applyFriendCount plus the uid. After it changes
        // to 3, an ApplyCountEvent must refresh the badge before the post returns.
        SpUtil.putInt(standIn.app, "applyFriendCount10001", 2)
        val main = open(TypeFragment.Contact)
        val list = main.findViewById<RecyclerView>(R.id.rvContact)
        // Waits until the standIn server reports quiet() and the list has rows, so every friend
        // has loaded before the names are compared.
        standIn.await { standIn.quiet() && list.adapter!!.itemCount > 0 }
        assertEquals(listOf("Ben"), (0 until list.adapter!!.itemCount).map { list.text(it, R.id.tvContactName) })
        val badge = main.findViewById<TextView>(R.id.tvContactNotifyCount)
        assertEquals("2", badge.text.toString())
        SpUtil.putInt(standIn.app, "applyFriendCount10001", 3)
        EventBus.getDefault().post(ApplyCountEvent())
        assertEquals("3", badge.text.toString())

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val details = shadowOf(main).nextStartedActivity
        assertEquals(UserDetailsActivity::class.java.name, details.component!!.className)
        assertEquals("10002", details.getStringExtra("uid"))
        main.findViewById<View>(R.id.tvContactNewFriends).performClick()
        assertEquals(NewFriendsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun recentRowPreviewAndBadgeRules() {
        val main = standIn.screen(Robolectric.buildActivity(MainActivity::class.java))
        val row = BannerViewHolder(LayoutInflater.from(main).inflate(R.layout.item_recent_chat, null))
        // Each bind starts from a friend txt bean with content hello and applies only set(), while
        // the same row views are reused across binds.
        fun bind(forbidAll: Boolean = false, set: RecentChatBean.() -> Unit): String {
            bindItem(main, row, RecentChatBean().apply { type = "friend"; content_type = "txt"; content = "hello"; set() }, forbidAll)
            return row.getTextView(R.id.tv_recent_desc).text.toString()
        }
        fun shown(id: Int) = row.getView(id).visibility

        // An image shows a fixed placeholder instead of its text; 5 unread shows the count badge
        // and hides the dot.
        assertEquals("[图片]", bind { content_type = "img"; unread_count = 5 })
        assertEquals("5", row.getTextView(R.id.tv_recent_count).text.toString())
        assertEquals(View.VISIBLE, shown(R.id.tv_recent_count))
        assertEquals(View.GONE, shown(R.id.iv_recent_noRead))
        // Counts above 99 are capped: 100 shows as 99+.
        bind { unread_count = 100 }
        assertEquals("99+", row.getTextView(R.id.tv_recent_count).text.toString())
        // muted: the count moves into the text and a dot replaces the badge
        assertEquals("[99+条]hello", bind { is_disturb = 1; unread_count = 150 })
        assertEquals(View.INVISIBLE, shown(R.id.tv_recent_count))
        assertEquals(View.VISIBLE, shown(R.id.iv_recent_noRead))
        assertEquals(View.VISIBLE, shown(R.id.iv_disturb))
        // forbidAll gives the same text form as muting: 3 unread becomes the prefix before hello.
        assertEquals("[3条]hello", bind(forbidAll = true) { unread_count = 3 })
        // In a group the sender's name and a full-width colon come before the text; a call message
        // shows a fixed label instead.
        assertEquals("Ben：hi", bind { type = "group"; fromUserName = "Ben"; content = "hi" })
        assertEquals("[语音通话]", bind { type = "group"; fromUserName = "Ben"; content_type = "call" })
        // A draft replaces the preview even with unread messages, and iv_recent_ysq shows the
        // draft marker; isRemind shows a different marker there.
        assertEquals("abc", bind { draft = "abc"; unread_count = 2 })
        assertEquals("[草稿]", row.getTextView(R.id.iv_recent_ysq).text.toString())
        bind { isRemind = true }
        assertEquals(View.VISIBLE, shown(R.id.iv_recent_ysq))
        assertEquals("[有人@我]", row.getTextView(R.id.iv_recent_ysq).text.toString())
        // Timestamps are in seconds, so three days ago is now/1000 minus 259200. Older items show
        // month, day, hour and minute in the given pattern.
        val threeDaysAgo = System.currentTimeMillis() / 1000 - 3 * 86400
        bind { timestamp = threeDaysAgo.toInt() }
        assertEquals(SimpleDateFormat("M月dd日 H点mm分").format(Date(threeDaysAgo * 1000)), row.getTextView(R.id.tv_recent_time).text.toString())
    }

    @Test
    fun plusMenuCreatesAGroupThroughTheServer() {
        // 10003 is saved only locally and 10002 is a friend on the server, so the create-group
        // list must show exactly one row.
        signInAnn().saveFriend("10003", null, "安妮", true)
        standIn.befriend("10002")
        val main = open(TypeFragment.Recent)
        main.findViewById<View>(R.id.tvRecentMore).performClick()
        // The plus menu is a PopupWindow, found through the application shadow's latest popup.
        shadowOf(main.application).latestPopupWindow!!.contentView.findViewById<View>(R.id.menu_create_group).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(CreateGroupChatActivity::class.java.name, next.component!!.className)

        val create = standIn.screen(Robolectric.buildActivity(CreateGroupChatActivity::class.java, next))
        standIn.await { create.findViewById<ListView>(R.id.lvCreateGroupFriends).count == 1 }
        // Checks the only friend, 10002, and creates; the screen finishes and opens
        // TeamChatActivity for the new gid.
        create.findViewById<ListView>(R.id.lvCreateGroupFriends).setItemChecked(0, true)
        create.findViewById<View>(R.id.tvCreateGroup).performClick()
        standIn.await { create.isFinishing }
        val chat = shadowOf(create).nextStartedActivity
        assertEquals(TeamChatActivity::class.java.name, chat.component!!.className)
        val gid = chat.getStringExtra("gid")
        // The server's members of that gid must be the creator 10001 and then 10002, in that
        // order.
        val members = synchronized(standIn.server.state) { standIn.server.state.table("group_members").filter { it["gid"] == gid }.map { it["uid"] } }
        assertEquals(listOf("10001", "10002"), members)
        // The group is also stored locally, under the same name the chat screen was given.
        assertEquals(chat.getStringExtra("name"), DbDao.getInstance(standIn.app)!!.getGroupDetails(gid)!!.groupname)
    }

    @Test
    fun plusMenuScanAsksForTheCameraThenReadsTheCodeIntoTheLoginConfirm() {
        val main = open(TypeFragment.Recent)
        fun scan() {
            main.findViewById<View>(R.id.tvRecentMore).performClick()
            shadowOf(main.application).latestPopupWindow!!.contentView.findViewById<View>(R.id.menu_scan).performClick()
        }
        scan()
        // Without camera permission the scan entry asks for CAMERA alone, which Robolectric
        // records as a start of the permission-request action.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).nextStartedActivity.action)

        // Once the permission is granted, the same menu entry starts ScanActivity directly.
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        scan()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ScanActivity::class.java.name, started.component!!.className)
        val scanner = standIn.screen(Robolectric.buildActivity(ScanActivity::class.java, started))
        scanner.findViewById<View>(R.id.tvScanAlbum).performClick()
        assertEquals(AlbumActivity::class.java.name, shadowOf(scanner).nextStartedActivity.component!!.className)

        // Encodes pc-login-42 as a 120 by 120 QR matrix. Pixels go row by row: index 121 is x 1, y
        // 1. Set cells are opaque black and the rest are -1, opaque white.
        val matrix = QRCodeWriter().encode("pc-login-42", BarcodeFormat.QR_CODE, 120, 120)
        val pixels = IntArray(120 * 120) { if (matrix[it % 120, it / 120]) 0xFF000000.toInt() else -1 }
        // ScanActivity.decode reads the text back from the bitmap, and onScanned must pass it as
        // the code extra to PCLoginConfirmAct.
        scanner.onScanned(ScanActivity.decode(Bitmap.createBitmap(pixels, 120, 120, Bitmap.Config.ARGB_8888)))
        val confirm = shadowOf(scanner).nextStartedActivity
        assertEquals(PCLoginConfirmAct::class.java.name, confirm.component!!.className)
        assertEquals("pc-login-42", confirm.getStringExtra("code"))
    }
}
