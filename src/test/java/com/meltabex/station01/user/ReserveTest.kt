package com.meltabex.station01.user

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.module.ballInfo.BallInfoActivity
import com.meltabex.station01.module.user.UserReserveActivity
import common.app.main.decoration.GroupItemDecoration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The reserved matches (stand-in matches 3001 live with anchors, 3002 and 3005 today, 3007 tomorrow). */
@RunWith(RobolectricTestRunner::class)
class ReserveTest {
    @get:Rule
    val standIn = StandInRule()
    /**
     * Tournament ids of user 10001's appointments, read under the state lock on each access.
     */
    private val booked get() = synchronized(standIn.server.state) { standIn.server.state.table("appointments").filter { it["uid"] == "10001" }.map { it.getString("tournament_id") } }

    @Before
    fun reserve() {
        standIn.signIn("10001")
        synchronized(standIn.server.state) {
            // The ids are added out of date order, with tomorrow's 3007 first, so the grouping
            // checked below holds only if the screen orders rows by date.
            listOf("3007", "3005", "3001", "3002").forEach {
                standIn.server.state.table("appointments") += JSONObject(mapOf("uid" to "10001", "tournament_id" to it, "tournament_type" to "1"))
            }
        }
    }

    private fun open(): Pair<UserReserveActivity, RecyclerView> {
        val screen = Robolectric.buildActivity(UserReserveActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // Comparing with the server's count rather than a fixed 4 keeps open valid after a cancel.
        standIn.await { list.adapter!!.itemCount == booked.size }
        list.measure(0, 0)
        // An 8000 px height lets all four rows bind, so findViewHolderForAdapterPosition finds
        // each of them.
        list.layout(0, 0, 1080, 8000)
        return screen to list
    }

    /**
     * Formats today plus offset days as month, 月, day and 日 without zero padding, the label form
     * the group names are expected to use.
     */
    private fun day(offset: Int) = SimpleDateFormat("M月d日", Locale.CHINA).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }.time)

    @Test
    fun theReservationsAreGroupedByDateWithTheirStartTimes() {
        val (_, list) = open()
        // The first decoration must be the GroupItemDecoration; the cast fails otherwise.
        val groups = list.getItemDecorationAt(0) as GroupItemDecoration
        assertEquals(listOf(day(0), day(0), day(0), day(1)), (0 until 4).map { groups.getGroupName(it) })
        val times = (0 until 4).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_match_time).text.toString() }
        // Sorted, because only the set of times is checked, not their order within a day.
        assertEquals(listOf("19:00", "19:30", "21:00", "22:30"), times.sorted())
    }

    @Test
    fun cancellingAReservationRemovesItsRow() {
        val (_, list) = open()
        // Taps the first row whose reserve button is visible; the anchored live match is the one
        // whose button is hidden.
        val row = (0 until 4).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.tv_reserve) }
            .first { it.visibility == View.VISIBLE }
        row.performClick()
        // The row count falling to 3 shows the screen dropped the row, and booked then confirms
        // that the server deleted it too.
        standIn.await { list.adapter!!.itemCount == 3 }
        assertEquals(3, booked.size)
    }

    @Test
    fun aRowWithAnAnchorOpensTheMatchRoom() {
        val (screen, list) = open()
        val rows = (0 until 4).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        // After date ordering the last row is tomorrow's match, which has no live stream, so the
        // tap must only toast.
        rows.last().performClick()
        assertEquals("暂无直播", ShadowToast.getTextOfLatestToast())
        // The row with a hidden reserve button must open BallInfoActivity for match 3001 with
        // anchor a301.
        rows.first { it.findViewById<View>(R.id.tv_reserve).visibility != View.VISIBLE }.performClick()
        val room = shadowOf(screen).nextStartedActivity
        assertEquals(BallInfoActivity::class.java.name, room.component!!.className)
        assertEquals("3001" to "a301", room.getStringExtra("id") to room.getStringExtra("memberId"))
    }
}
