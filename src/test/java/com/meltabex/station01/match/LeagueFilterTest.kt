/*
 * Opens LeagueFilterAct for football (type 0) or basketball (type 1) and checks the league rows
 * and what confirm writes into the top-level filter state: hotFilter, leagueFilter and the
 * diyFootList and diyBasketList ids. Those are shared mutable globals, so the After hook restores
 * Hot and NBA and empties both lists. open waits for rows from the server, and cells and tap read
 * every adapter position through findViewHolderForAdapterPosition.
 */
package com.meltabex.station01.match

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.module.match.FilterType
import com.meltabex.station01.module.match.LeagueFilterAct
import com.meltabex.station01.module.match.diyBasketList
import com.meltabex.station01.module.match.diyFootList
import com.meltabex.station01.module.match.hotFilter
import com.meltabex.station01.module.match.leagueFilter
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The league filter against the stand-in's leagues: what is confirmed is kept in Score_ext's state. */
@RunWith(RobolectricTestRunner::class)
class LeagueFilterTest {
    @get:Rule
    val standIn = StandInRule()

    @After
    fun reset() {
        hotFilter = FilterType.Hot
        leagueFilter = FilterType.NBA
        diyFootList.clear()
        diyBasketList.clear()
    }

    private fun open(type: Int): Pair<Activity, RecyclerView> {
        val act = Robolectric.buildActivity(LeagueFilterAct::class.java, Intent().putExtra("type", type)).setup().get()
        val list = act.findViewById<RecyclerView>(R.id.recycler_view)
        standIn.await { (list.adapter?.itemCount ?: 0) > 0 }
        // Idling lays the rows out; without it findViewHolderForAdapterPosition returns null and
        // the !! in cells and tap fails.
        ShadowLooper.idleMainLooper()
        return act to list
    }

    /** The league cells in list order as name to checked, section headers left out. */
    private fun RecyclerView.cells() = (0 until adapter!!.itemCount).mapNotNull { i ->
        findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.tv_name)?.let { it.text.toString() to it.isSelected }
    }

    private fun RecyclerView.tap(name: String, nth: Int = 0) {
        // Rows without tv_name, the section headers, never match; nth chooses among duplicates,
        // such as a league shown both in the hot block and under its letter.
        val hits = (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
            .filter { it.findViewById<TextView>(R.id.tv_name)?.text?.toString() == name }
        hits[nth].performClick()
        // Lets the click's selection change reach the rows before the next read.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun footballKeepsOnlyTheChosenLeagues() {
        val (act, list) = open(0)
        // hot block (level 1) first, then the letters C, H; Hot mode checks the level-1 leagues
        assertEquals(listOf("城市联赛" to true, "城市联赛" to true, "海岸杯" to false), list.cells())
        assertEquals("全部5  隐藏2", act.findViewById<TextView>(R.id.tv_count).text.toString())
        // Index 1 is the copy under its letter; unchecking it also unchecks the hot copy.
        list.tap("城市联赛", 1)
        list.tap("海岸杯")
        // the hot copy follows its list copy
        assertEquals(listOf("城市联赛" to false, "城市联赛" to false, "海岸杯" to true), list.cells())
        act.findViewById<TextView>(R.id.tv_confirm).performClick()
        assertEquals(FilterType.Diy, hotFilter)
        // The checked set no longer matches Hot, so the filter becomes Diy with the one checked
        // league's id.
        assertEquals(listOf(12L), diyFootList)
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        // The result carries the sport type the screen was opened with.
        assertEquals(0, shadowOf(act).resultIntent.getIntExtra("type", -1))
        assertTrue(act.isFinishing)
    }

    @Test
    fun basketballHotIsItsHotLeaguesAndConfirmNeedsOneChecked() {
        // Set before opening so the basketball screen starts in Hot mode.
        leagueFilter = FilterType.Hot
        val (act, list) = open(1)
        // basketball marks its hot leagues by is_hot, on opening as on the Hot button
        assertEquals(listOf("篮球甲级" to true, "篮球甲级" to true, "篮球乙级" to false), list.cells())
        list.tap("篮球甲级")
        act.findViewById<TextView>(R.id.tv_confirm).performClick()
        // With every league unchecked, confirm only shows a toast and the screen stays open.
        assertEquals("请选择赛事类型", ShadowToast.getTextOfLatestToast())
        assertFalse(act.isFinishing)
        list.tap("篮球乙级")
        act.findViewById<TextView>(R.id.tv_confirm).performClick()
        assertEquals(FilterType.Diy, leagueFilter)
        // Only the second league stays checked, so its id alone is kept.
        assertEquals(listOf(2L), diyBasketList)
        assertTrue(act.isFinishing)
    }
}
