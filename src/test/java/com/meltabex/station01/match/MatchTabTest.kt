package com.meltabex.station01.match

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Switch
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.module.MainActivity
import com.meltabex.station01.module.TypeFragment
import com.meltabex.station01.module.match.BallSettingAct
import com.meltabex.station01.module.match.MatchActivity
import com.mob.pushsdk.MobPush
import com.meltabex.station01.utils.SpUtil
import com.meltabex.station01.widget.match.MatchFootView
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
import java.util.concurrent.TimeUnit
import standin.matchFeed

/** The match tab as MainActivity joins it, and the match screen, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MatchTabTest {
    @get:Rule
    val standIn = StandInRule()

    @After
    fun signOut() = SpUtil.putString(standIn.app, "token", "")

    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    @Test
    fun matchTabShowsTodaysHotFootballAndAPushedScore() {
        val main = standIn.screen(Robolectric.buildActivity(MainActivity::class.java))
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(TypeFragment.Match.ordinal)!!.select()
        ShadowLooper.idleMainLooper()
        val foot = main.supportFragmentManager.findFragmentByTag(TypeFragment.Match.name)!!.requireView()
            .findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).getChildAt(0) as MatchFootView
        val list = foot.findViewById<RecyclerView>(R.id.scoreList)
        standIn.await { list.childCount > 0 }
        // the default football filter keeps the hot leagues' matches: 3001 and 3002, not 3003
        assertEquals(listOf("东港队 - 西山队", "北湖队 - 南岭队"), list.texts(R.id.tv_teams).filter { "东港" in it || "北湖" in it || "青松" in it })
        standIn.await { standIn.server.matchFeed.inits.contains("footballlive") }
        standIn.server.matchFeed.change(3001, mapOf("home_score" to 3))
        standIn.await { list.texts(R.id.tv_score).contains("3:0") }

        // turning the cards off in the settings shows at once
        assertTrue(list.texts(R.id.tv_extra).any { "红牌" in it })
        main.findViewById<View>(R.id.settingIcon).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val settings = standIn.screen(Robolectric.buildActivity(BallSettingAct::class.java, request.intent))
        settings.findViewById<Switch>(R.id.sw_card).performClick()
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, settings.intent)
        standIn.await { list.texts(R.id.tv_extra).none { "红牌" in it } }
    }

    @Test
    fun theMatchScreenShowsTheMatchAndFollowsIt() {
        standIn.signIn("10001")
        val intent = Intent(standIn.app, MatchActivity::class.java).putExtra("type", "1").putExtra("id", "3001")
        val match = standIn.screen(Robolectric.buildActivity(MatchActivity::class.java, intent))
        standIn.await { match.findViewById<TextView>(R.id.tv_match_name_home).text.isNotEmpty() }
        assertEquals("东港队", match.findViewById<TextView>(R.id.tv_match_name_home).text.toString())
        assertEquals("1:0", match.findViewById<TextView>(R.id.tvLivingStatue).text.toString())
        // isOperationBlocked drops taps within 500 ms of the clock's 0; Robolectric's clock starts at 100 ms
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        match.findViewById<ImageView>(R.id.iv_follow).performClick()
        standIn.await { match.findViewById<ImageView>(R.id.iv_follow).isSelected }
        assertTrue(standIn.server.state.table("follows").any { it["uid"] == "10001" && it.getLong("tournament_id") == 3001L })
        val tags = MobPush::class.java.getDeclaredField("tags").apply { isAccessible = true }.get(null) as Set<*>
        assertTrue("prod_a_3001" in tags)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        match.findViewById<ImageView>(R.id.iv_follow).performClick()
        standIn.await { !match.findViewById<ImageView>(R.id.iv_follow).isSelected }
        assertFalse("prod_a_3001" in tags)
    }
}
