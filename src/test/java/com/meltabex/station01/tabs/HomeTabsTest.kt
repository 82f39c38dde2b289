package com.meltabex.station01.tabs

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.extension.shareElements
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.TypeFragment
import com.meltabex.station01.module.ballInfo.BallInfoActivity
import com.meltabex.station01.module.replay.ReplayActivity
import com.meltabex.station01.utils.SpUtil
import com.meltabex.station01.utils.CacheUtil
import com.meltabex.station01.entity.user.ExtUserBean
import com.meltabex.station01.module.user.OtherSetActivity
import com.youth.banner.Banner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The Recommend, Me, Recent and Contact tabs as MainActivity opens them, showing the stand-in's data. */
@RunWith(RobolectricTestRunner::class)
class HomeTabsTest {
    @get:Rule
    val standIn = StandInRule()

    @After
    fun reset() {
        SpUtil.putString(standIn.app, "token", "")
        shareElements.clear()
    }

    private fun open(type: TypeFragment): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(type.ordinal)!!.select()
        ShadowLooper.idleMainLooper()
        return main
    }

    private fun RecyclerView.text(position: Int, id: Int): String {
        measure(0, 0); layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
    }

    @Test
    fun recommendTabShowsBannerHotMatchesAndLivesAndOpensThem() {
        val main = open(TypeFragment.Recommend)
        val grid = main.findViewById<RecyclerView>(R.id.recyclerView)
        val hot = main.findViewById<RecyclerView>(R.id.snapRecyclerView)
        standIn.await { grid.adapter!!.itemCount == 6 && hot.adapter!!.itemCount == 2 }
        assertEquals(4, main.findViewById<Banner<*, *>>(R.id.banner).realCount)
        assertEquals("城市联赛 东港队 VS 西山队", grid.text(1, R.id.tvTitle))
        assertEquals("东港队", hot.text(0, R.id.tvHomeTeam))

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
    }

    @Test
    fun meTabShowsTheSignedInUserFromTheServerAndOpensItsEntries() {
        standIn.signIn("10001")
        CacheUtil.clear(standIn.app, "userCache")
        val nickname = synchronized(standIn.server.state) { standIn.server.state.find("users", "uid", "10001")!!.getString("nickname") }
        val main = open(TypeFragment.Me)
        standIn.await { main.findViewById<TextView>(R.id.tv_name)?.text?.toString() == nickname }
        assertEquals(nickname, CacheUtil.getObject(standIn.app, "userCache", ExtUserBean::class.java)!!.nickname)

        main.findViewById<android.view.View>(R.id.center_other_set).performClick()
        assertEquals(OtherSetActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
