/*
 * Checks the private chat's details screen against StandInRule's server: the peer's tile,
 * do-not-disturb, auto-clean, pinning and starting a group with the peer. Each test signs in
 * through standIn and also sets App.userId, which the After method clears. Server-side effects are
 * read back from the server's state tables, and the local effects from SpUtil and the recent-chats
 * list on the main screen. Screens opened by clicks are taken from Robolectric's started-activity
 * queue of the screen that started them.
 */
package com.meltabex.station01.chatside

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.core.App
import com.meltabex.station01.module.chat.P2PActivity
import com.meltabex.station01.db.DbDao
import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.TypeFragment
import com.meltabex.station01.module.chat.P2PDetailsActivity
import com.meltabex.station01.module.chat.group.CreateGroupChatActivity
import com.meltabex.station01.utils.SpUtil
import com.meltabex.station01.widget.ToggleLayoutView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The private chat's details: the peer's tile from the stand-in, do-not-disturb and pin set there, a group started with the peer. */
@RunWith(RobolectricTestRunner::class)
class P2PDetailsTest {
    @get:Rule
    val standIn = StandInRule()

    @After
    fun signOut() {
        App.userId = null
    }

    @Test
    fun showsThePeerAndTurnsDoNotDisturbOnThroughTheServer() {
        standIn.signIn("10001")
        App.userId = "10001"
        // The stored auto-clean list is a comma-led string of chat keys for user 10001. Its one
        // entry, friend100023, begins with the peer's own key, friend10002.
        SpUtil.putString(standIn.app, "releaseautoCleanArrays10001", ",friend100023")
        val intent = Intent().putExtra("uid", "10002")
        val screen = Robolectric.buildActivity(P2PDetailsActivity::class.java, intent).setup().get()
        val grid = screen.findViewById<RecyclerView>(R.id.rvMembers)
        // The grid has two tiles once the peer loads: the peer at position 0 and the add tile at
        // position 1.
        standIn.await { grid.adapter!!.itemCount == 2 }
        // Laying out the grid binds its view holders, so findViewHolderForAdapterPosition can
        // return one.
        grid.measure(0, 0); grid.layout(0, 0, 1080, 1920)
        assertEquals("Ben", grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvName).text.toString())

        val disturb = screen.findViewById<ToggleLayoutView>(R.id.toggleDisturb)
        disturb.performClick()
        standIn.await { disturb.isSelected }
        // Turning do-not-disturb on writes one chat_settings row for the peer's id, owned by the
        // signed-in user, with disturb set to 1.
        val row = standIn.server.state.table("chat_settings").single { it["id"] == "10002" }
        assertEquals(1, row.getIntValue("disturb"))
        assertEquals("10001", row["uid"])

        // auto-clean on and off again leaves the other chat whose id begins with the peer's
        val clean = screen.findViewById<ToggleLayoutView>(R.id.toggleAutoClean)
        assertFalse(clean.isSelected)
        clean.performClick(); clean.performClick()
        // Turning auto-clean on and then off must remove only the peer's exact key, so the string
        // is unchanged.
        assertEquals(",friend100023", SpUtil.getString(standIn.app, "releaseautoCleanArrays10001", ""))
    }

    @Test
    fun theChatsTitleBarOpensItAndTheAddTileStartsAGroupWithThePeer() {
        standIn.signIn("10001")
        standIn.befriend("10002")
        App.userId = "10001"
        val chat = standIn.screen(Robolectric.buildActivity(P2PActivity::class.java, Intent().putExtra("uid", "10002")))
        chat.findViewById<View>(R.id.tvChatDetails).performClick()
        // The details screen is taken from the queue of the chat that started it, so it gets the
        // chat's own intent.
        val screen = standIn.screen(Robolectric.buildActivity(P2PDetailsActivity::class.java, shadowOf(chat).nextStartedActivity))
        val grid = screen.findViewById<RecyclerView>(R.id.rvMembers)
        standIn.await { grid.adapter!!.itemCount == 2 }
        grid.measure(0, 0); grid.layout(0, 0, 1080, 1920)
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // the peer comes ticked: "完成" asks for a group of the two
        val create = standIn.screen(Robolectric.buildActivity(CreateGroupChatActivity::class.java, shadowOf(screen).nextStartedActivity))
        // The peer comes pre-checked in the friend list, so exactly one item is checked.
        standIn.await { create.findViewById<ListView>(R.id.lvCreateGroupFriends).checkedItemCount == 1 }
        create.findViewById<View>(R.id.tvCreateGroup).performClick()
        standIn.await { create.isFinishing }
        // The group just created is the last row in the groups table, and the peer must be among
        // its members.
        val gid = standIn.server.state.table("groups").last()["gid"]
        assertTrue(standIn.server.state.table("group_members").any { it["gid"] == gid && it["uid"] == "10002" })
    }

    @Test
    fun aPinIsKeptOnReopeningAndPutsTheChatOnTopOfRecent() {
        standIn.signIn("10001")
        App.userId = "10001"
        val dao = DbDao.getInstance(standIn.app)!!
        // Two recent chats, with 10003's time of 200 newer than 10002's time of 100, so 10003
        // starts on top.
        listOf("10002" to 100, "10003" to 200).forEach { (id, time) ->
            dao.saveRecent("friend$id", time, false, MsgBean().apply { mid = "m$id"; type = "friend"; from = id; from_name = "u$id"; content_type = "txt"; content = "hi" })
        }
        val main = standIn.screen(Robolectric.buildActivity(MainActivity::class.java))
        main.findViewById<com.google.android.material.tabs.TabLayout>(R.id.main_tabs).getTabAt(TypeFragment.Recent.ordinal)!!.select()
        val recent = main.findViewById<RecyclerView>(R.id.rvRecent)
        // Lays the list out each time so row 0's holder reflects the current order.
        fun top(): String {
            recent.measure(0, 0); recent.layout(0, 0, 1080, 1920)
            return recent.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_recent_name).text.toString()
        }
        assertEquals("u10003", top())

        fun details() = standIn.screen(Robolectric.buildActivity(P2PDetailsActivity::class.java, Intent().putExtra("uid", "10002")))
        details().findViewById<ToggleLayoutView>(R.id.toggleTop).performClick()
        // Pinning the older chat puts it on top of the recent list ahead of the newer one.
        assertEquals("u10002", top())
        // A fresh details screen shows the toggle selected, so the pin is stored and not only held
        // by the first screen.
        assertTrue(details().findViewById<ToggleLayoutView>(R.id.toggleTop).isSelected)
    }
}
