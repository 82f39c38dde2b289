/*
 * Exercises the match tab inside MainActivity, the match detail screen and the followed-matches
 * view against the StandInRule server and its match feed. Tests open screens with standIn.screen,
 * wait on visible state with standIn.await, push score changes through matchFeed.change and then
 * read the rendered rows by text. Some checks reach private fields by reflection: MatchFragment's
 * footLoader and MobPush's static tags. The After hook clears the saved token so a signed-in test
 * does not carry into the next.
 */
package com.meltabex.station01.match

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.meltabex.station01.R
import com.meltabex.station01.StandInRule
import com.meltabex.station01.entity.LiveDetailsBean
import com.meltabex.station01.entity.live.TVUser
import com.meltabex.station01.event.MatchCountEvent
import com.meltabex.station01.module.match.MatchFragment
import com.meltabex.station01.widget.TabLiveStripExtends
import com.meltabex.station01.widget.match.LayoutMatchAnchorListView
import com.meltabex.station01.widget.match.MatchCollectionView
import app.live.socket.BallSocketController
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.SubscriberExceptionEvent
import org.robolectric.shadows.ShadowToast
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

    /**
     * Reads only attached children, so it sees the rows currently laid out rather than the whole
     * adapter; each row must contain the id or the lookup fails.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    @Test
    fun matchTabShowsTodaysHotFootballAndAPushedScore() {
        val main = standIn.screen(Robolectric.buildActivity(MainActivity::class.java))
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(TypeFragment.Match.ordinal)!!.select()
        ShadowLooper.idleMainLooper()
        // The fragment is tagged with the enum's name; the ViewPager's first child is taken as the
        // football page.
        val foot = main.supportFragmentManager.findFragmentByTag(TypeFragment.Match.name)!!.requireView()
            .findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).getChildAt(0) as MatchFootView
        val list = foot.findViewById<RecyclerView>(R.id.scoreList)
        standIn.await { list.childCount > 0 }
        // the default football filter keeps the hot leagues' matches: 3001 and 3002, not 3003
        assertEquals(listOf("东港队 - 西山队", "北湖队 - 南岭队"), list.texts(R.id.tv_teams).filter { "东港" in it || "北湖" in it || "青松" in it })
        // Waits until the feed has the footballlive subscription, so the change pushed next has a
        // subscriber to reach.
        standIn.await { standIn.server.matchFeed.inits.contains("footballlive") }
        standIn.server.matchFeed.change(3001, mapOf("home_score" to 3))
        // The new home score of 3 against an away score of 0 shows as 3:0.
        standIn.await { list.texts(R.id.tv_score).contains("3:0") }

        // turning the cards off in the settings shows at once
        assertTrue(list.texts(R.id.tv_extra).any { "红牌" in it })
        main.findViewById<View>(R.id.settingIcon).performClick()
        // The settings launch is taken from MainActivity's for-result queue; the settings screen
        // is built from its intent and its own intent is handed back as the result.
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
        // the lineup tab tapped again stays shown
        ((match.findViewById<TabLiveStripExtends>(R.id.tlse).getChildAt(0) as ViewGroup).getChildAt(0)).performClick()
        assertEquals(1, match.findViewById<ViewGroup>(R.id.fl_container).childCount)
        // the anchors bound again replace the list
        val anchors = match.findViewById<LayoutMatchAnchorListView>(R.id.ll_match_anchor_list)
        assertEquals(2, anchors.findViewById<RecyclerView>(R.id.rv_list).adapter!!.itemCount)
        // Binding one anchor must replace the two loaded rows rather than add to them.
        anchors.setData(listOf(TVUser()), LiveDetailsBean(), "1")
        assertEquals(1, anchors.findViewById<RecyclerView>(R.id.rv_list).adapter!!.itemCount)
        // isOperationBlocked drops taps within 500 ms of the clock's 0; Robolectric's clock starts at 100 ms
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        match.findViewById<ImageView>(R.id.iv_follow).performClick()
        standIn.await { match.findViewById<ImageView>(R.id.iv_follow).isSelected }
        // The follow must reach the server as a follows row for this user and match.
        assertTrue(standIn.server.state.table("follows").any { it["uid"] == "10001" && it.getLong("tournament_id") == 3001L })
        // tags is a private static field read once by reflection; the later assertFalse checks the
        // same object again.
        val tags = MobPush::class.java.getDeclaredField("tags").apply { isAccessible = true }.get(null) as Set<*>
        assertTrue("prod_a_3001" in tags)
        // Each tap is preceded by another second so isOperationBlocked lets it through.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        match.findViewById<ImageView>(R.id.iv_follow).performClick()
        standIn.await { !match.findViewById<ImageView>(R.id.iv_follow).isSelected }
        assertFalse("prod_a_3001" in tags)
        // a refused follow clears the overlay and says why
        standIn.server.state.table("matches").removeIf { it.getLong("tournament_id") == 3001L }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        match.findViewById<ImageView>(R.id.iv_follow).performClick()
        standIn.await { ShadowToast.getTextOfLatestToast() == "比赛不存在" }
    }

    @Test
    fun overlappingLoadsListTheFollowedMatchesOnce() {
        standIn.signIn("10001")
        // Seeds a follow of 3001 straight into the server's table before the view loads.
        standIn.server.state.table("follows") += com.alibaba.fastjson.JSONObject(mapOf("uid" to "10001", "tournament_id" to 3001L, "genre" to 1))
        val view = MatchCollectionView(Robolectric.buildActivity(Activity::class.java).setup().get())
        view.loadMatches() // the first load (at start) is still out
        // Waits until standIn.quiet() holds before counting; one row means the two answers did not
        // list the match twice.
        standIn.await { standIn.quiet() }
        assertEquals(1, view.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    @Test
    fun theMatchTabLetsGoOfItsFeedsAndBadgeWithItsView() {
        val main = standIn.screen(Robolectric.buildActivity(MainActivity::class.java))
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(TypeFragment.Match.ordinal)!!.select()
        ShadowLooper.idleMainLooper()
        val tab = main.supportFragmentManager.findFragmentByTag(TypeFragment.Match.name)!!
        // footLoader is private, read by reflection to keep the controller in use before the view
        // goes away.
        val loader = MatchFragment::class.java.getDeclaredField("footLoader").apply { isAccessible = true }
        val first = loader.get(tab) as BallSocketController
        val thrown = mutableListOf<Throwable>()
        // EventBus posts exceptions thrown inside subscribers as SubscriberExceptionEvent, so this
        // catches a handler that fails on the detached view.
        val catcher = object { @Subscribe fun on(e: SubscriberExceptionEvent) { thrown += e.throwable } }
        EventBus.getDefault().register(catcher)
        // Detaching removes the fragment's view but keeps the fragment; the count event posted
        // meanwhile must not throw.
        main.supportFragmentManager.beginTransaction().detach(tab).commitNow()
        EventBus.getDefault().post(MatchCountEvent(3))
        main.supportFragmentManager.beginTransaction().attach(tab).commitNow()
        EventBus.getDefault().unregister(catcher)
        assertEquals(listOf<Throwable>(), thrown)
        // The controller captured before detach must be disabled after reattaching.
        assertFalse("the old feed is stopped", first.enabled)
    }
}
