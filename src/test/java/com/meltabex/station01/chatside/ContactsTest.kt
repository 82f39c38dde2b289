/*
 * Checks the user, friend and group search screens under Robolectric against the server held by
 * standIn, signed in as 10001 before each test. rows lays a RecyclerView out at 480x2000 so that
 * every adapter position has a bound view, and awaitRows first waits for the expected count. Tests
 * type into etContent, wait for rows or for the empty tip, then check the row texts and the
 * activity a row starts.
 */
package com.meltabex.station01.chatside

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.module.chat.TeamChatActivity
import com.meltabex.station01.module.chat.newFriends.NewFriendsActivity
import com.meltabex.station01.module.contact.SearchFriendActivity
import com.meltabex.station01.module.contact.SearchGroupActivity
import com.meltabex.station01.module.contact.UserDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Finding other users, friends and groups on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule
    val standIn = StandInRule()

    @Before
    fun signIn() = standIn.signIn("10001")

    private fun RecyclerView.rows(): List<View> {
        // Without this layout findViewHolderForAdapterPosition returns null and the !! throws;
        // rows below 2000 pixels would stay unbound as well.
        measure(0, 0); layout(0, 0, 480, 2000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun RecyclerView.awaitRows(n: Int): List<View> {
        // Waits on the count before the layout, because the rows only come with the search reply.
        standIn.await { adapter!!.itemCount == n }
        return rows()
    }

    @Test
    fun newFriendsFindsAUserAsYouTypeAndOpensTheirCard() {
        val screen = Robolectric.buildActivity(NewFriendsActivity::class.java).setup().get()
        // Setting the text alone starts the search; 13800000002 matches Ben, who is the single
        // row.
        screen.findViewById<EditText>(R.id.etContent).setText("13800000002")
        val rows = screen.findViewById<RecyclerView>(R.id.recyclerView).awaitRows(1)
        assertEquals("Ben", rows[0].findViewById<TextView>(R.id.tvNickname).text.toString())
        rows[0].performClick()
        val open = shadowOf(screen).nextStartedActivity
        assertEquals(UserDetailsActivity::class.java.name, open.component!!.className)
        assertEquals("10002", open.getStringExtra("uid"))
        assertEquals(1, open.getIntExtra("type", 0))

        // A query with no match shows tvSearchTip, whose text contains the query.
        screen.findViewById<EditText>(R.id.etContent).setText("nobody")
        val tip = screen.findViewById<TextView>(R.id.tvSearchTip)
        standIn.await { tip.visibility == View.VISIBLE }
        assertTrue(tip.text.contains("nobody"))
    }

    @Test
    fun friendSearchShowsTheRemarkAndWhetherTheFriendIsOnline() {
        // A friends row from 10001 to 10002 with remark Benny makes the row show the remark as its
        // name and the nickname in the note.
        standIn.server.state.table("friends") += JSONObject(mapOf("uid" to "10001", "friend" to "10002", "remark" to "Benny"))
        // The time is in seconds and two hours back, which gives the 2小时前 label and shows the
        // offline badge.
        standIn.server.state.find("users", "uid", "10002")!!["logout_timestamp"] = System.currentTimeMillis() / 1000 - 7200
        val screen = Robolectric.buildActivity(SearchFriendActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.etContent).setText("ben")
        val row = screen.findViewById<RecyclerView>(R.id.recycler).awaitRows(1)[0]
        assertEquals("Benny", row.findViewById<TextView>(R.id.tvNickame).text.toString())
        assertEquals("昵称: Ben", row.findViewById<TextView>(R.id.tvNote).text.toString())
        assertEquals("2小时前", row.findViewById<TextView>(R.id.tvOnline).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tbOffline).visibility)

        // No friend of 10001 matches ann, so tvEmpty shows with the query in its text.
        screen.findViewById<EditText>(R.id.etContent).setText("ann")
        val empty = screen.findViewById<TextView>(R.id.tvEmpty)
        standIn.await { empty.visibility == View.VISIBLE }
        assertTrue(empty.text.contains("ann"))

        // cleared before the reply comes: the reply for "ben" is dropped
        screen.findViewById<EditText>(R.id.etContent).setText("ben")
        screen.findViewById<View>(R.id.ivClear).performClick()
        // Waiting on quiet lets the pending reply arrive before the count is checked, so an empty
        // list shows the reply was dropped.
        standIn.await { standIn.quiet() }
        assertEquals(0, screen.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)
    }

    @Test
    fun groupSearchRunsOnTheSearchKeyAndOpensTheGroupChat() {
        val screen = Robolectric.buildActivity(SearchGroupActivity::class.java).setup().get()
        val field = screen.findViewById<EditText>(R.id.etContent)
        field.setText("fan")
        // Group search runs on the IME search action, not on typing, so the text alone returns
        // nothing.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val row = screen.findViewById<RecyclerView>(R.id.recycler).awaitRows(1)[0]
        assertEquals("Fans", row.findViewById<TextView>(R.id.tvNickame).text.toString())
        row.performClick()
        val open = shadowOf(screen).nextStartedActivity
        assertEquals(TeamChatActivity::class.java.name, open.component!!.className)
        assertEquals("30001", open.getStringExtra("gid"))
    }
}
