/*
 * Runs MainActivity under Robolectric, switches to its Live or Viewer bottom tab, and checks what
 * those tabs render from the data on standIn's server. open selects the tab and drains the main
 * looper. The extension helpers then reach into the Live pager's BallListView pages, either
 * flattening the ExpandableListView adapter into LiveBean lists or building the row view of one
 * tournament_id. Each test polls with standIn.await until network-driven state settles, then
 * clicks, posts ScoreEvents, reserves matches or pages, and asserts on views, started intents and
 * server tables.
 */
package com.meltabex.station01.tabs

import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.ui.banner.BaseListAdapter
import com.colorful.library.widget.TransLayout
import com.google.android.material.tabs.TabLayout
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.core.adapter.ELoadState
import com.meltabex.station01.entity.live.LiveListData.LiveBean
import com.meltabex.station01.event.ScoreEvent
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.TypeFragment
import com.meltabex.station01.module.live.LiveFrag
import com.meltabex.station01.module.match.MatchActivity
import com.meltabex.station01.module.video.RecordDetailsActivity
import com.meltabex.station01.utils.SpUtil
import com.meltabex.station01.widget.BallListView
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The Live and Viewer tabs as MainActivity opens them, showing the stand-in's data. */
@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    /**
     * Supplies the application, the server and its state tables, activity setup, sign-in and the
     * polling await that every test here leans on.
     */
    @get:Rule
    val standIn = StandInRule()

    @After
    fun signOut() = SpUtil.putString(standIn.app, "token", "")

    /**
     * The bottom tab index is taken from TypeFragment.ordinal, so the enum's order must match the
     * tab order. Idling afterwards runs the fragment work queued by the selection before any view
     * is looked up.
     */
    private fun open(type: TypeFragment): MainActivity {
        val main = standIn.screen(Robolectric.buildActivity(MainActivity::class.java))
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(type.ordinal)!!.select()
        ShadowLooper.idleMainLooper()
        return main
    }

    /**
     * getChildAt returns null for a page the pager has not created yet, and the cast then throws
     * instead of returning an empty page.
     */
    private fun MainActivity.live(page: Int) = findViewById<ViewPager>(R.id.viewPager).getChildAt(page) as BallListView
    private fun BallListView.list() = findViewById<ExpandableListView>(R.id.listView)
    /**
     * Walks every group's children in group order. For example, groups holding 2 and 4 children
     * give 6 beans. It reads the adapter live, so each call reflects the current filter.
     */
    private fun BallListView.beans() = (0 until list().expandableListAdapter.groupCount).flatMap { g ->
        (0 until list().expandableListAdapter.getChildrenCount(g)).map { list().expandableListAdapter.getChild(g, it) as LiveBean }
    }

    /** The row of a match as the list draws it. */
    private fun BallListView.row(id: String): View {
        // A linear scan in which the first bean with a matching tournament_id wins. getChildView
        // is given no convertView, so it binds a fresh view from the adapter's current data rather
        // than reusing a recycled one.
        val adapter = list().expandableListAdapter
        for (g in 0 until adapter.groupCount) for (c in 0 until adapter.getChildrenCount(g))
            if ((adapter.getChild(g, c) as LiveBean).tournament_id == id) return adapter.getChildView(g, c, false, null, list())
        // Fails the test outright when the id is absent, so a filtered-out match shows up as an
        // error rather than a null.
        error("no row $id")
    }

    /**
     * Reads the text of the child with the given id, converted to String for assertEquals.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun liveTabShowsTheDaysTheListsAndTheOtherCount() {
        val main = open(TypeFragment.Live)
        val days = main.findViewById<TabLayout>(R.id.tabLayout)
        // Waits until five day tabs exist and the first page holds beans. Both come from the
        // network, so a direct assertion would race them.
        standIn.await { days.tabCount == 5 && main.live(0).beans().isNotEmpty() }
        val today = Date()
        // The first day tab shows today's month-day, a newline, and then the Locale.CHINA weekday
        // name with its "星期" prefix swapped for "周". The expected value is computed at run time
        // from the current date.
        assertEquals(SimpleDateFormat("M-d", Locale.CHINA).format(today) + "\n" + SimpleDateFormat("EEEE", Locale.CHINA).format(today).replace("星期", "周"),
            days.getTabAt(0)!!.text)
        // the hot toggle starts selected: the hot matches only; unselected, all twelve
        assertEquals(listOf("3001", "3002", "3004", "3007", "3008", "3011"), main.live(0).beans().map { it.tournament_id }.sorted())
        // Clicks the BallListView's last child, which the test uses as the hot toggle. The next
        // assertion expects the full twelve matches afterwards.
        main.live(0).getChildAt(main.live(0).childCount - 1).performClick()
        assertEquals(12, main.live(0).beans().size)
        // A match with a score shows "home-away", while 3002 shows "VS" in the same TextView.
        assertEquals("1-0", main.live(0).row("3001").text(R.id.tv_score))
        assertEquals("VS", main.live(0).row("3002").text(R.id.tv_score))
        // Page 1 loads on its own request, so it is awaited separately. Every bean there must have
        // tournament_type "1".
        standIn.await { main.live(1).beans().isNotEmpty() }
        assertTrue(main.live(1).beans().all { it.tournament_type == "1" })
        val badge = main.findViewById<TextView>(R.id.matchCount)
        // The matchCount badge must read 3 and be visible once the lists have arrived.
        assertEquals("3", badge.text.toString())
        assertEquals(View.VISIBLE, badge.visibility)

        // Tapping a row starts MatchActivity, and the started intent carries type "1" and the
        // tournament id as string extras.
        main.live(0).row("3001").performClick()
        val match = shadowOf(main).nextStartedActivity
        assertEquals(MatchActivity::class.java.name, match.component!!.className)
        assertEquals(listOf("1", "3001"), listOf(match.getStringExtra("type"), match.getStringExtra("id")))

        // the tab's view built again (detached, attached) takes the kept lists into its new pager
        val live = main.supportFragmentManager.fragments.first { it is LiveFrag }
        main.supportFragmentManager.beginTransaction().detach(live).commitNow()
        main.supportFragmentManager.beginTransaction().attach(live).commitNow()
        // Lets the re-attached fragment bind its new pager. The expected 12 shows that the
        // toggle's unfiltered state and the loaded beans survive the view rebuild.
        ShadowLooper.idleMainLooper()
        assertEquals(12, main.live(0).beans().size)
    }

    @Test
    fun aScorePushUpdatesItsOwnRowOnly() {
        val main = open(TypeFragment.Live)
        standIn.await { main.live(0).beans().isNotEmpty() }
        // The pushed JSON names only match 3001. Its score, clock and home_red must land, while
        // 3004 must keep "48-52". home_corner is absent from the payload, so the bean keeps its 3.
        EventBus.getDefault().post(ScoreEvent("""[{"match_id":"3001","match_type":1,"home_score":2,"away_score":0,"home_red":1,"on_time":"61'","state":3}]"""))
        // Drains the main looper so that any view work posted by the subscriber has run before the
        // row is rebuilt and read.
        ShadowLooper.idleMainLooper()
        val row = main.live(0).row("3001")
        assertEquals("2-0", row.text(R.id.tv_score))
        assertEquals("61'", row.text(R.id.tv_state))
        val bean = main.live(0).beans().first { it.tournament_id == "3001" }
        assertEquals(1, bean.home_red)
        assertEquals("zero means no change", 3, bean.home_corner)
        assertEquals("48-52", main.live(0).row("3004").text(R.id.tv_score))
    }

    @Test
    fun reservingAMatchMarksItInTheOtherListsAndTappingAgainReleasesIt() {
        // Reservations are stored per uid on the server, so the user must be signed in first. The
        // appointment row is later checked for uid "10001".
        standIn.signIn("10001")
        val main = open(TypeFragment.Live)
        standIn.await { main.live(0).beans().isNotEmpty() && main.live(1).beans().isNotEmpty() }
        // The reserve control sits inside the row view that the adapter built, so the click goes
        // through the adapter's own listener.
        main.live(0).row("3002").findViewById<View>(R.id.tv_reserve).performClick()
        // The flag flips only after the server replies, hence the await before the label is read.
        standIn.await { main.live(0).beans().first { it.tournament_id == "3002" }.is_reservation == 1 }
        assertEquals("已约", main.live(0).row("3002").text(R.id.tv_reserve))
        // The same match on page 1 must show the mark too, without page 1 being clicked.
        assertEquals(1, main.live(1).beans().first { it.tournament_id == "3002" }.is_reservation)
        assertEquals("10001", standIn.server.state.find("appointments", "tournament_id", "3002")!!["uid"])

        // A second tap on the same control releases the reservation. The flag returns to 0 on both
        // pages, and the appointment row is gone from the server.
        main.live(0).row("3002").findViewById<View>(R.id.tv_reserve).performClick()
        standIn.await { main.live(0).beans().first { it.tournament_id == "3002" }.is_reservation == 0 }
        assertEquals(0, main.live(1).beans().first { it.tournament_id == "3002" }.is_reservation)
        assertEquals(null, standIn.server.state.find("appointments", "tournament_id", "3002"))
    }

    @Test
    fun viewerTabPagesUntilNextEndsAndOpensTheRecord() {
        val main = open(TypeFragment.Viewer)
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter as BaseListAdapter<*, *>
        // the first tab's own page 1 goes out when the categories arrive, beside the default one
        standIn.await { standIn.quiet() && tabs.tabCount == 4 && adapter.itemCount == 11 }
        assertEquals(listOf("全部", "足球", "篮球", "网球"), (0 until 4).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(ELoadState.READY, adapter.loadState)
        // Scrolling to position 10, the 11th and last item, makes the adapter ask for the next
        // page, which adds exactly one item. The load state then turns EMPTY.
        list.scrollToPosition(10)
        standIn.await { adapter.itemCount == 12 }
        assertEquals("no page after next = 0", ELoadState.EMPTY, adapter.loadState)

        list.scrollToPosition(0)
        ShadowLooper.idleMainLooper()
        // Scrolls back and idles so position 0 has a bound holder. The !! otherwise fails on a
        // recycled position.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(RecordDetailsActivity::class.java.name, next.component!!.className)
        assertEquals("4001", next.getStringExtra("id"))
        // Builds the details screen from the very intent that was started, so it sees the same
        // "id" extra of "4001".
        val details = Robolectric.buildActivity(RecordDetailsActivity::class.java, next).setup().get()
        standIn.await { details.findViewById<TextView>(R.id.tv_record_title).text.isNotEmpty() }
        assertEquals("城市联赛 第12轮", details.findViewById<TextView>(R.id.tv_record_title).text.toString())
        assertEquals("0-1", details.findViewById<TextView>(R.id.tv_record_score).text.toString())

        // Tab 3 yields no items. The RecyclerView is hidden, and the TransLayout shows the reload
        // view instead.
        tabs.getTabAt(3)!!.select()
        standIn.await { adapter.itemCount == 0 }
        val trans = main.findViewById<TransLayout>(R.id.transLayout)
        assertEquals(View.GONE, list.visibility)
        assertTrue(trans.findChildView(R.id.tv_reload) != null)
    }
}
