/*
 * Shows football, basketball and collection pages in a ViewPager, and sends live match data from
 * three socket clients to the page views by index. initViewPager registers for EventBus, sets an
 * adapter that reports zero pages until initData has built the views, and creates the clients with
 * this fragment as their LiveDataListener. Each live callback, EventBus event and activity result
 * checks matchChild and then forwards to selected pages through BallListener. The collection page
 * requires login, and tab, content and icon state follow the selected page index. onResume and
 * onPause report foreground state, onDestroy stops the clients and onDestroyView unregisters from
 * EventBus.
 */
package com.meltabex.station01.module.match

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.base.core.callback.PageCallbacks
import app.station.base.BaseFragment
import lib.common.util.file.FileStorage
import app.main.core.R
import com.meltabex.station01.event.MatchCountEvent
import com.meltabex.station01.event.FollowEvent
import com.meltabex.station01.event.BackForegroundEvent
import com.meltabex.station01.event.LoginEvent
import com.meltabex.station01.event.NetEvent
import app.sports.feed.BasketballLiveClient
import app.sports.feed.FootballListClient
import app.sports.feed.FootballLiveClient
import app.sports.feed.LiveDataListener
import app.live.socket.BallSocketController
import app.login.LoginUtil
import com.meltabex.station01.utils.SpUtil
import com.meltabex.station01.live.socket.BallListener
import com.meltabex.station01.widget.match.MatchBasketView
import com.meltabex.station01.widget.match.MatchCollectionView
import com.meltabex.station01.widget.match.MatchFootView
import kotlinx.android.synthetic.main.fragment_match.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject
import org.jetbrains.anko.intentFor

class MatchFragment : BaseFragment(), PageCallbacks, LiveDataListener {

    /**
     * Page views by index: 0 is football, 1 is basketball and 2 is collection. Every caller casts
     * an entry to BallListener, so each page view has to implement it. Callers check isInitialized
     * because client callbacks and events can arrive before initData fills the array.
     */
    private lateinit var matchChild: Array<View>
    /**
     * Set by onTypeChanged when the type equals 7, and read in onResume to decide whether to look
     * for a change of day.
     */
    private var isTypeSeven = false
    /**
     * The three clients stay null until initViewPager creates them, so every use goes through a ?.
     * call.
     */
    private var footLoader: BallSocketController? = null
    private var collectionLoader: BallSocketController? = null
    private var basketLoader: BallSocketController? = null

    override fun getLayoutId() = R.layout.fragment_match

    override fun initViewPager() {
        // The isRegistered guard keeps a repeated initViewPager from registering twice.
        // Registration is paired with unregister in onDestroyView, as the handlers use the view.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // The adapter hands out the prebuilt views directly. instantiateItem adds the view and
        // returns that same view as the page key, so isViewFromObject only has to compare the page
        // with its key, and destroyItem removes it again.
        viewPager!!.adapter = object : PagerAdapter() {
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = matchChild[position]
                container.addView(view)
                return view
            }

            override fun isViewFromObject(view: View, other: Any): Boolean {
                return view == other
            }

            override fun getCount(): Int {
                // the pages are made in initData, which the base calls after initViewPager
                return if (::matchChild.isInitialized) matchChild.size else 0
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }

        // A recreated view replaces the clients, so the previous ones are stopped first.
        footLoader?.reConnect(false, false)
        basketLoader?.reConnect(false, false)
        collectionLoader?.reConnect(false, false)
        // Each client is given this fragment as its listener, so its data arrive in
        // onFootballLive, onBasketballLive, onOdds, onTv, onOnTime and onTypeChanged.
        footLoader = FootballLiveClient(requireContext(), this)
        basketLoader = BasketballLiveClient(requireContext(), this)
        collectionLoader = FootballListClient(requireContext(), this)
    }

    override fun initEvent() {
        viewPager!!.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(p0: Int) {
                // Selecting page 2 while logged out skips the rest of the UI update and moves back
                // to page 0 after 200 ms. That move fires onPageSelected again with 0, and this
                // second call sets the tabs.
                if (p0 == 2) {
                    if (!LoginUtil.isLoggedIn(requireContext(), true)) {
                        // 未登录时稍后切回足球页
                        lifecycleScope.launch(Dispatchers.IO) {
                            delay(200)
                            launch(Dispatchers.Main) {
                                viewPager!!.setCurrentItem(0,false)
                            }
                        }
                        return
                    }
                }

                filterIcon!!.visibility = if (p0 == 2) View.GONE else View.VISIBLE
                settingIcon!!.visibility = if (p0 == 2) View.GONE else View.VISIBLE
                // Only pages 2 and 0 are told the new index, and page 1 is not.
                if (::matchChild.isInitialized && matchChild.isNotEmpty()) {
                    (matchChild[2] as BallListener).onPageChanged(p0) // page事件透传
                    (matchChild[0] as BallListener).onPageChanged(p0)
                }

                // For p0 = 1, basketTab is selected, basketContent is visible and basketTab is 17
                // and bold. The football and collection tabs become 15 and normal, and their
                // contents become GONE.
                footTab.isSelected = p0 == 0
                basketTab.isSelected = p0 == 1
                collectionTab.isSelected = p0 == 2

                footContent!!.visibility = if (p0 == 0) View.VISIBLE else View.GONE
                basketContent!!.visibility = if (p0 == 1) View.VISIBLE else View.GONE
                collectionContent!!.visibility = if (p0 == 2) View.VISIBLE else View.GONE

                footTab.textSize = if (p0 == 0) 17f else 15f
                basketTab.textSize = if (p0 == 1) 17f else 15f
                collectionText.textSize = if (p0 == 2) 17f else 15f

                footTab.typeface = if (p0 == 0) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                basketTab.typeface = if (p0 == 1) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                collectionText.typeface = if (p0 == 2) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
        })

        // The tab handlers ignore a tab that is already selected. isSelected is only changed by
        // onPageSelected and by initData, which marks the football tab.
        filterIcon!!.setOnClickListener(this::onFilterClick)
        settingIcon!!.setOnClickListener(this::onSettingClick)
        footTab.setOnClickListener(this::onFootTabClick)
        basketTab.setOnClickListener(this::onBasketTabClick)
        collectionTab.setOnClickListener(this::onCollectionTabClick)
    }

    private fun onFilterClick(v: View) {
        // Request codes 242 and 243 are matched in onActivityResult. The current page index is
        // sent as "type".
        startActivityForResult(requireActivity().intentFor<LeagueFilterAct>("type" to viewPager!!.currentItem), 242)
    }

    private fun onSettingClick(v: View) {
        startActivityForResult(requireActivity().intentFor<BallSettingAct>("type" to viewPager!!.currentItem), 243)
    }

    private fun onFootTabClick(v: View) {
        if (!v.isSelected) viewPager!!.setCurrentItem(0, false)
    }

    private fun onBasketTabClick(v: View) {
        if (!v.isSelected) viewPager!!.setCurrentItem(1, false)
    }

    private fun onCollectionTabClick(v: View) {
        if (!v.isSelected) viewPager!!.setCurrentItem(2, false)
    }

    override fun initData() {
        // onPageSelected is not called for the first page, so the football tab is marked selected
        // here.
        footTab.isSelected = true

        // 填充日历
        fillDateList()

        matchChild = arrayOf(
            MatchFootView(requireContext()),
            MatchBasketView(requireContext()),
            MatchCollectionView(requireContext())
        )
        // Before this point getCount returned 0, so the adapter must be told that it now has three
        // pages.
        viewPager!!.adapter!!.notifyDataSetChanged()
        readSettings()
    }

    // 同步设置项
    private fun readSettings() {
        // Reads six saved preferences into fields, falling back to the given defaults. It is
        // called from initData and again when the settings screen returns RESULT_OK.
        selectedTab = SpUtil.getInt(requireContext(), "match_language", 0)
        showHot = SpUtil.getBoolean(requireContext(), "match_card_enable", true)
        showResult = SpUtil.getBoolean(requireContext(), "match_corner_enable", true)
        showOdds = SpUtil.getBoolean(requireContext(), "match_rank_enable", false)
        showAnalysis = SpUtil.getBoolean(requireContext(), "match_alert_attention", false)
        showLive = SpUtil.getBoolean(requireContext(), "match_basket_home_away", true)
    }

    override fun onTypeChanged(type: Int) {
        isTypeSeven = type == 7
        if (::matchChild.isInitialized && matchChild.isNotEmpty()) {
            (matchChild[0] as BallListener).setTypeSeven(isTypeSeven)
        }
    }

    /**
     * Football live data goes to pages 0 and 2. Basketball live data and odds go to pages 1 and 2,
     * and onOnTime goes to pages 0 and 2.
     */
    override fun onFootballLive(json: JSONArray) {
        if (::matchChild.isInitialized && matchChild.isNotEmpty()) {
            (matchChild[0] as BallListener).onFootballLive(json)
            (matchChild[2] as BallListener).onFootballLive(json)
        }
    }

    override fun onBasketballLive(json: JSONArray) {
        if (::matchChild.isInitialized && matchChild.isNotEmpty()) {
            (matchChild[1] as BallListener).onBasketballLive(json)
            (matchChild[2] as BallListener).onBasketballLive(json)
        }
    }

    override fun onOdds(json: JSONArray) {
        if (::matchChild.isInitialized && matchChild.isNotEmpty()) {
            (matchChild[1] as BallListener).onOdds(json)
            (matchChild[2] as BallListener).onOdds(json)
        }
    }

    override fun onTv(json: JSONObject, bizType: String) {
        if (::matchChild.isInitialized && matchChild.isNotEmpty()) {
            // A bizType of "1" goes to page 0 and any other value goes to page 1. Page 2 receives
            // every TV update.
            if (bizType == "1") {
                (matchChild[0] as BallListener).onTv(json, bizType)
            } else {
                (matchChild[1] as BallListener).onTv(json, bizType)
            }
            (matchChild[2] as BallListener).onTv(json, bizType)
        }
    }

    override fun onOnTime(json: JSONArray) {
        if (::matchChild.isInitialized && matchChild.isNotEmpty()) {
            (matchChild[0] as BallListener).onOnTime(json)
            (matchChild[2] as BallListener).onOnTime(json)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun attentionEvent(event: MatchCountEvent) {
        // A count of 0 hides the badge, 42 shows "42" and 150 shows "99+".
        attentionCount.visibility = if (event.count > 0) View.VISIBLE else View.GONE
        attentionCount.text = if (event.count > 99) "99+" else event.count.toString()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loginEvent(event: LoginEvent) {
        // A logout while page 2 is shown returns to page 0, and a logout also hides the attention
        // badge.
        if (!event.isLogin && viewPager!!.currentItem == 2) {
            viewPager!!.setCurrentItem(0)
        }

        if (!event.isLogin) attentionCount.visibility = View.GONE

        // Every page is told the new login state.
        matchChild.forEach {
            (it as BallListener).setLoggedIn(event.isLogin)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAttentionEvent(event: FollowEvent) {
        if (::matchChild.isInitialized && matchChild.isNotEmpty()) {
            // Page 0 gets the event only when sportType is 1 and sport is not "foot". Page 1 gets
            // it only when sportType is 2 and sport is not "basket". Page 2 gets every event. For
            // example, sport "foot" with sportType 1 reaches only page 2.
            if (event.sport != "foot") {
                if (event.sportType == 1) {
                    (matchChild[0] as BallListener).onAttentionChanged(
                        event.matchId,
                        event.sportType,
                        event.extra
                    )
                }
            }
            if (event.sport != "basket") {
                if (event.sportType == 2) {
                    (matchChild[1] as BallListener).onAttentionChanged(
                        event.matchId,
                        event.sportType,
                        event.extra
                    )
                }
            }
            (matchChild[2] as BallListener).onAttentionChanged(
                event.matchId,
                event.sportType,
                event.extra
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNetEvent(event: NetEvent) {
        // A NetEvent received while offline leaves the clients as they are.
        if (FileStorage.isNetworkAvailable(requireContext())) {
            // Asks each client to ensure it is connected, and only does so when FileStorage
            // reports the network as available.
            footLoader?.ensureConnected()
            basketLoader?.ensureConnected()
            collectionLoader?.ensureConnected()
        }
    }

    override fun onResume() {
        super.onResume()
        // Only with type 7, this compares the day of dateList[3] with today's toScoreDate(now,
        // true).day. If they differ, the date list is rebuilt and pages 0 and 1 are told about the
        // new day.
        if (isTypeSeven) {
            if (dateList.isNotEmpty() && dateList[3].day != toScoreDate(
                    System.currentTimeMillis(),
                    true
                ).day
            ) {
                fillDateList()
                // 跨天
                if (::matchChild.isInitialized) {
                    (matchChild[0] as BallListener).onDateChanged()
                    (matchChild[1] as BallListener).onDateChanged()
                }
            }
        }

        // Foreground state is set to true here and to false in onPause.
        setMatchForeground(true)
    }

    override fun onPause() {
        super.onPause()
        setMatchForeground(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun backToForeground(event: BackForegroundEvent) {
        // Unlike onNetEvent, this reconnects without first checking whether the network is
        // available.
        footLoader?.ensureConnected()
        basketLoader?.ensureConnected()
        collectionLoader?.ensureConnected()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // A result whose "type" is 0 refreshes the filter of page 0. A result with any
                // other type, or with no data, refreshes page 1.
                242 -> { // 筛选
                    if (::matchChild.isInitialized && matchChild.isNotEmpty()) {
                        if (data != null && data.getIntExtra("type", 0) == 0) {
                            (matchChild[0] as BallListener).onFilterChanged()
                        } else {
                            (matchChild[1] as BallListener).onFilterChanged()
                        }
                    }
                }
                243 -> { // 设置
                    if (::matchChild.isInitialized && matchChild.isNotEmpty()) {
                        // Any settings change refreshes all three pages with the saved settings.
                        readSettings()
                        matchChild.forEach {
                            (it as BallListener).refresh()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The clients are stopped only here, while onDestroyView just unregisters. If the view is
        // rebuilt while the fragment lives on, initViewPager stops the old clients and creates new
        // ones.
        footLoader?.reConnect(false, false)
        basketLoader?.reConnect(false, false)
        collectionLoader?.reConnect(false, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This pairs with the guarded register in initViewPager.
        EventBus.getDefault().unregister(this)
    }
}
