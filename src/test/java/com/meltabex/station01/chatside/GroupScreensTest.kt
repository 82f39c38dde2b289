/*
 * Exercises the group owner's screens for group 30001 under Robolectric, with 10001 signed in on
 * the server held by standIn and set as App.userId before each test, then cleared after it. Each
 * test puts rows straight into the server's tables through state, opens a screen and clicks
 * through it. It then checks both the list on screen and the tables the server changed: forbidden,
 * groups, offline, group_applies and group_members. rows lays a RecyclerView out at 480x2000 so
 * every position has a bound view.
 */
package com.meltabex.station01.chatside

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.core.App
import com.meltabex.station01.module.chat.TeamChatActivity
import com.meltabex.station01.module.chat.group.GroupDetailsActivity
import com.meltabex.station01.module.chat.group.GroupAnnounceActivity
import com.meltabex.station01.module.chat.group.GroupForbiddenUserActivity
import com.meltabex.station01.module.chat.group.JoinGroupAgreeActivity
import com.meltabex.station01.utils.CacheUtil
import com.meltabex.station01.entity.user.ExtUserBean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The group owner's screens (Ann owns group 30001, Ben is a member) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class GroupScreensTest {
    @get:Rule
    val standIn = StandInRule()
    /**
     * A getter, so each read goes to the current rule's server state.
     */
    private val state get() = standIn.server.state

    @Before
    fun owner() {
        standIn.signIn("10001")
        App.userId = "10001"
    }

    @After
    fun signOut() {
        // App.userId is global, so leaving 10001 set would carry into later tests.
        App.userId = null
    }

    private fun RecyclerView.rows(): List<View> {
        measure(0, 0); layout(0, 0, 480, 2000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    @Test
    fun theOwnerUnmutesAMutedMember() {
        // until lies ten minutes ahead in seconds, so Ben counts as muted when the screen loads.
        state.table("forbidden") += JSONObject(mapOf("gid" to "30001", "uid" to "10002", "until" to System.currentTimeMillis() / 1000 + 600))
        val screen = Robolectric.buildActivity(GroupForbiddenUserActivity::class.java, Intent().putExtra("gid", "30001")).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.ryc_list)
        standIn.await { list.adapter!!.itemCount == 1 }
        assertEquals("Ben", list.rows()[0].findViewById<TextView>(R.id.tv_name).text.toString())
        list.rows()[0].performClick()
        // tv_btn1 is the dialog button that lifts the mute here, as the empty forbidden table
        // shows afterwards.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_btn1).performClick()
        standIn.await { list.adapter!!.itemCount == 0 }
        assertTrue(state.table("forbidden").isEmpty())
    }

    @Test
    fun anAnnouncementReachesTheGroup() {
        // Caches the owner's user record, nickname Ann, for the announce screen.
        CacheUtil.put(standIn.app, "userCache", ExtUserBean().apply { uid = "10001"; nickname = "Ann" })
        val screen = Robolectric.buildActivity(GroupAnnounceActivity::class.java,
            Intent().putExtra("gid", "30001").putExtra("isOwner", true).putExtra("content", "")).setup().get()
        screen.findViewById<EditText>(R.id.et_content).setText("Match at eight")
        screen.findViewById<View>(R.id.tv_save).performClick()
        standIn.await { screen.isFinishing }
        assertEquals("Match at eight", state.find("groups", "gid", "30001")!!["notice"])
        // Ben has no socket in this test, so his copy of the notice waits in offline with
        // content_type group_notice.
        val toBen = state.table("offline").single { it["uid"] == "10002" }
        assertEquals("group_notice", (toBen["data"] as JSONObject)["content_type"])
    }

    @Test
    fun joinApplicationsAreAgreedOrRefusedAndLabelledSo() {
        // Cat (10003) is added as an applicant who is not yet a member, next to Ben's application.
        state.table("users") += JSONObject(mapOf("uid" to "10003", "nickname" to "Cat", "avatar" to ""))
        state.table("group_applies") += JSONObject(mapOf("nid" to "n1", "gid" to "30001", "uid" to "10003", "operation" to "not_operated"))
        state.table("group_applies") += JSONObject(mapOf("nid" to "n2", "gid" to "30001", "uid" to "10002", "operation" to "not_operated"))
        val screen = Robolectric.buildActivity(JoinGroupAgreeActivity::class.java, Intent().putExtra("gid", "30001")).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rvList)
        standIn.await { list.adapter!!.itemCount == 2 }
        list.rows()[0].findViewById<View>(R.id.btnAgree).performClick()
        list.rows()[1].findViewById<View>(R.id.btnRefuse).performClick()
        // Waits on the server's table first, then on the labels, since the rows only change after
        // the replies.
        standIn.await { state.table("group_applies").none { it["operation"] == "not_operated" } }
        // Labels in list order: row 0, which was agreed, and row 1, which was refused; row 0 turns
        // out to be Cat, who is now in group_members.
        standIn.await { list.rows().map { it.findViewById<TextView>(R.id.tvStatus).text.toString() } == listOf("已添加", "已拒绝") }
        assertEquals("已添加", list.rows()[0].findViewById<TextView>(R.id.tvStatus).text.toString())
        assertTrue(state.table("group_members").any { it["uid"] == "10003" })
    }

    @Test
    fun theGroupChatsTitleBarOpensItsDetailsWhereTheOwnerManagesAMember() {
        // The details screen is built from the intent the title bar click started, so it receives
        // whatever the chat passed for 30001.
        val chat = standIn.screen(Robolectric.buildActivity(TeamChatActivity::class.java, Intent().putExtra("gid", "30001")))
        chat.findViewById<View>(R.id.tvChatDetails).performClick()
        val screen = standIn.screen(Robolectric.buildActivity(GroupDetailsActivity::class.java, shadowOf(chat).nextStartedActivity))
        val grid = screen.findViewById<RecyclerView>(R.id.rvMembers)
        // Two members; onBen long-presses row 1, so Ben is expected at position 1.
        standIn.await { grid.adapter!!.itemCount == 2 }
        // Long-pressing Ben's row opens a menu. The item is chosen by its label, and the test
        // waits for standIn.quiet before checking the tables.
        fun onBen(action: String) {
            grid.rows()[1].performLongClick()
            val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
            menu.clickOnItem(menu.items.indexOf(action))
            standIn.await { standIn.quiet() }
        }
        onBen("设为管理员")
        // After the first menu item, Ben's role in group_members is 1.
        assertEquals(1, state.table("group_members").single { it["uid"] == "10002" }.getIntValue("role"))
        onBen("禁言1小时")
        assertTrue(state.table("forbidden").any { it["uid"] == "10002" })
        onBen("移出群聊")
        // After the removal the grid holds a single member.
        assertEquals(1, grid.adapter!!.itemCount)
        screen.findViewById<View>(R.id.viewJoinGroupAgree).performClick()
        assertEquals(JoinGroupAgreeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
