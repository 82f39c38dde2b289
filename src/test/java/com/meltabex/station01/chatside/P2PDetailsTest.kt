package com.meltabex.station01.chatside

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.core.App
import com.meltabex.station01.module.chat.P2PActivity
import com.meltabex.station01.module.chat.P2PDetailsActivity
import com.meltabex.station01.module.chat.group.CreateGroupChatActivity
import com.meltabex.station01.widget.ToggleLayoutView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The private chat's details: the peer's tile from the stand-in, do-not-disturb set there, a group started with the peer. */
@RunWith(RobolectricTestRunner::class)
class P2PDetailsTest {
    @get:Rule
    val standIn = StandInRule()

    @Test
    fun showsThePeerAndTurnsDoNotDisturbOnThroughTheServer() {
        standIn.signIn("10001")
        val intent = Intent().putExtra("uid", "10002")
        val screen = Robolectric.buildActivity(P2PDetailsActivity::class.java, intent).setup().get()
        val grid = screen.findViewById<RecyclerView>(R.id.rvMembers)
        standIn.await { grid.adapter!!.itemCount == 2 }
        grid.measure(0, 0); grid.layout(0, 0, 1080, 1920)
        assertEquals("Ben", grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvName).text.toString())

        val disturb = screen.findViewById<ToggleLayoutView>(R.id.toggleDisturb)
        disturb.performClick()
        standIn.await { disturb.isSelected }
        val row = standIn.server.state.table("chat_settings").single { it["id"] == "10002" }
        assertEquals(1, row.getIntValue("disturb"))
        assertEquals("10001", row["uid"])
    }

    @After
    fun signOut() {
        App.userId = null
    }

    @Test
    fun theChatsTitleBarOpensItAndTheAddTileStartsAGroupWithThePeer() {
        standIn.signIn("10001")
        App.userId = "10001"
        val chat = standIn.screen(Robolectric.buildActivity(P2PActivity::class.java, Intent().putExtra("uid", "10002")))
        chat.findViewById<View>(R.id.tvChatDetails).performClick()
        val screen = standIn.screen(Robolectric.buildActivity(P2PDetailsActivity::class.java, shadowOf(chat).nextStartedActivity))
        val grid = screen.findViewById<RecyclerView>(R.id.rvMembers)
        standIn.await { grid.adapter!!.itemCount == 2 }
        grid.measure(0, 0); grid.layout(0, 0, 1080, 1920)
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // the peer comes ticked: "完成" asks for a group of the two
        val create = standIn.screen(Robolectric.buildActivity(CreateGroupChatActivity::class.java, shadowOf(screen).nextStartedActivity))
        create.findViewById<View>(R.id.tvCreateGroup).performClick()
        standIn.await { create.isFinishing }
        val gid = standIn.server.state.table("groups").last()["gid"]
        assertTrue(standIn.server.state.table("group_members").any { it["gid"] == gid && it["uid"] == "10002" })
    }
}
