/*
 * Shows four BallListView pages in a ViewPager, switched by four custom tab labels, with a
 * TabLayout of dates above them. The four lists are created once and shared by the pager adapter,
 * the event handlers and the tab listeners. initData registers for EventBus and fetches
 * "match_lists/3", whose reply rebuilds the date tabs and sets the match-count badge. Picking a
 * date forwards its position to the list on the current page. EventBus events reload the lists,
 * mark bookings or push socket scores into them. setCurrentTab keeps the pager item and the
 * highlighted label in step, and page swipes call it too.
 */
package com.meltabex.station01.module.live

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.station.base.BaseFragment
import app.base.core.listener.TabChangeListener
import lib.common.util.file.FileStorage
import com.meltabex.station01.R.drawable as Drawables
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes
import app.upload.ResultCallback
import com.meltabex.station01.event.BackForegroundEvent
import com.meltabex.station01.event.MatchBookEvent
import com.meltabex.station01.event.ScoreEvent
import com.alibaba.fastjson.JSON
import com.google.android.material.tabs.TabLayout
import com.meltabex.station01.entity.live.LiveListData
import com.meltabex.station01.entity.live.LiveTimeData
import com.meltabex.station01.entity.socket.SocketScoreBean
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.BallListView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.horizontalMargin

class LiveFrag : BaseFragment(), TabChangeListener {
    //    需要显示的时间表
    private var dateList: ArrayList<LiveTimeData>? = null
    /**
     * Remembers whether the last onTabChanged index was 3, so a refresh fires only when that index
     * is newly entered.
     */
    private var isThirdPageSelected = false

    /**
     * Written only by setCurrentTab; it holds the raw index passed there, even one the pager
     * cannot show.
     */
    private var currentTab: Int = 0

    /**
     * Lazy, so requireContext runs on first use rather than at construction. Every caller reads
     * the same four instances.
     */
    private val views: Array<BallListView> by lazy { createViews() }

    /**
     * Gives each BallListView its array position, 0 to 3, as its second argument.
     */
    fun createViews(): Array<BallListView> {

        return Array(4) { index ->
            BallListView(requireContext(), index)
        }
    }

    /**
     * Touching views here builds the four lists if they do not exist yet.
     */
    private fun refreshAllViews() {
        for (li in views) {
            li.reload()
        }
    }


    /**
     * Only page 0 issues a request; any other page value does nothing.
     */
    fun loadMatchLists(page: Int) {
        if (page == 0) {
            OkClientHelper
                .fetch(activity, "match_lists/3", LiveListData::class.java, object : ResultCallback {
                    override fun onSuccess(t: Any?) {
                        val entity = t as LiveListData
                        if (entity.data != null) {
                            val timeList = entity.data?.date_list
                            // Stored before buildTabs, which reads the field rather than taking a
                            // parameter.
                            this@LiveFrag.dateList = timeList
                            buildTabs()
                        }

                        // Groups whose list is null are dropped before flattening; for example,
                        // groups of 3, null and 2 items give a count of 5. If data is null, count
                        // falls to 0.
                        val list = entity.data?.match_list?.filter {
                            it.list != null
                        }?.flatMap {
                            it.list
                        }

                        val count = list?.size ?: 0
                        val textCount = requireView().findViewById<TextView>(Ids.matchCount)
                        textCount.setText("$count")
                        // With a count of 0 the badge is hidden instead of showing "0".
                        textCount.visibility = if (count > 0) View.VISIBLE else View.GONE
                    }

                    // A failed request leaves the tabs and the badge as they were.
                    override fun onFailure(t: Any) {
                    }

                })
        }
    }


    override fun onTabChanged(index: Int) {
        // Refreshes only on entering index 3 while the fragment is resumed. For example, going
        // from 1 to 3 reloads, but 3 to 3 does not. The flag is updated even when not resumed, so
        // an entry made while paused triggers no later reload.
        if (index == 3 && !isThirdPageSelected && this.isResumed) {
            refreshAllViews()
        }
        isThirdPageSelected = index == 3
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun backToForeground(event: BackForegroundEvent) {
        // Fetches the dates and count again, then reloads all four lists.
        loadMatchLists(0)
        refreshAllViews()
    }


    override fun getLayoutId(): Int {
        return LayoutRes.fragmentLive
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun matchBookEvent(event: MatchBookEvent) {
        // With the pager on page 0, type "1" marks the booking in list 1, type "2" in list 2 and
        // any other type in list 3. On every other page, list 0 is updated.
        if (requireView().findViewById<ViewPager>(Ids.viewPager).currentItem == 0) {
            if(event.type == "1"){
                views.get(1).setReservation(event.matchId,event.index)
            }else{
                views.get(if (event.type == "2") 2 else 3).setReservation(event.matchId,event.index)
            }
        }else{
            views.get(0).setReservation(event.matchId,event.index)
        }
    }

    override fun initData() {
        // The guard stops a second registration if initData runs again, because EventBus rejects
        // registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        loadMatchLists(0)
        setCurrentTab(0)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initData, so events keep arriving until the fragment
        // itself is destroyed.
        EventBus.getDefault().unregister(this)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScoreEvent(event: ScoreEvent) {
        try {
            // The whole socket payload is parsed once, and the same list goes to all four views.
            val list = JSON.parseArray(event.data, SocketScoreBean::class.java)
            for (li in views) {
                li.applyScoreUpdates(list)
            }
        } catch (ignored: java.lang.Exception) {

        }
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun initListener() {

        requireView().findViewById<TextView>(Ids.tabFirst).setOnClickListener(this::onFirstTabClicked)
        requireView().findViewById<TextView>(Ids.tabSecond).setOnClickListener(this::onSecondTabClicked)
        requireView().findViewById<TextView>(Ids.tabThird).setOnClickListener(this::onThirdTabClicked)
        // The fourth tab listens on its surrounding RelativeLayout, while setCurrentTab styles the
        // TextView inside it.
        requireView().findViewById<RelativeLayout>(Ids.tabFourthLayout).setOnClickListener(this::onFourthTabClicked)


        requireView().findViewById<ViewPager>(Ids.viewPager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // A swipe goes through setCurrentTab, so the labels and indicators follow the
                // pager.
                setCurrentTab(position)
            }
        })

        requireView().findViewById<TabLayout>(Ids.tabLayout)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(p0: TabLayout.Tab?) {
                }

                override fun onTabUnselected(p0: TabLayout.Tab?) {
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // A null tab counts as position 0.
                    val position = tab?.position ?: 0
                    // The date index goes only to the list on the visible page. Other pages keep
                    // their previous date.
                    views[requireView().findViewById<ViewPager>(Ids.viewPager).currentItem].setCurrent(position)
                }

            })

        try {
            // Only the last list, index 3, reports a count. It writes the same badge as
            // loadMatchLists, so the badge shows whichever value arrived last.
            views.last().setOtherCountCallBack { count ->
                val textCount = requireView().findViewById<TextView>(Ids.matchCount)
                textCount.setText("$count")
                textCount.visibility = if (count > 0) View.VISIBLE else View.GONE
            }

        } catch (ignored: Exception) {
        }
    }



    @SuppressLint("SetTextI18n")
    override fun initView() {

        // The adapter serves the shared views array and does not create new lists.
        requireView().findViewById<ViewPager>(Ids.viewPager).adapter = BallPagerAdapter()
    }

    /**
     * 构造tabs
     */
    private fun buildTabs() {
        val timeList = this.dateList
        if (timeList != null) {
            // Exactly five dates fit as fixed tabs; any other count makes the strip scrollable.
            if (timeList.size == 5) {
                requireView().findViewById<TabLayout>(Ids.tabLayout).tabMode = TabLayout.MODE_FIXED
            } else {
                requireView().findViewById<TabLayout>(Ids.tabLayout).tabMode = TabLayout.MODE_SCROLLABLE
            }
            // Tabs are cleared first so that each fetch replaces the dates instead of adding to
            // them.
            requireView().findViewById<TabLayout>(Ids.tabLayout).removeAllTabs()
            for (timeBean in timeList) {
                // The label is built from the date and the week. For example, date "3月15日" with
                // week "星期一" becomes "3-15" over "周一".
                requireView().findViewById<TabLayout>(Ids.tabLayout)
                        .addTab(requireView().findViewById<TabLayout>(Ids.tabLayout).newTab().setText(
                            timeBean.date
                                .replace("月", "-")
                                .replace("日", "")
                                + "\n" +

                                    timeBean.week
                                        .replace("星期", "周")
                        )
                        .apply {
                            // Child 1 of each tab view is given match-parent size, 5dp side
                            // margins, 5dp side padding and the tabItemBackground drawable.
                            val lp = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams
                                    .MATCH_PARENT
                            )
                            lp.horizontalMargin = FileStorage.dpToPx(requireContext(), 5f).toInt()
                            view.getChildAt(1).layoutParams = lp
                            view.getChildAt(1).setPadding(
                                FileStorage.dpToPx(
                                    requireContext(),
                                    5f
                                ).toInt(), 0,
                                FileStorage.dpToPx(
                                    requireContext(),
                                    5f
                                ).toInt(), 0
                            )
                            view.getChildAt(1).setBackgroundResource(Drawables.tabItemBackground)
                        })
            }
        }
    }

    /**
     * 设置tab
     */
    fun setCurrentTab(index: Int) {
        // ViewPager clamps the item to 0..3. An index outside that range leaves all four labels
        // unhighlighted below.
        requireView().findViewById<ViewPager>(Ids.viewPager).currentItem = index

        currentTab = index

        val tab1 = requireView().findViewById<TextView>(Ids.tabFirst)
        val tab2 = requireView().findViewById<TextView>(Ids.tabSecond)
        val tab3 = requireView().findViewById<TextView>(Ids.tabThird)
        val tab4 = requireView().findViewById<TextView>(Ids.tabFourth)
        // All four labels are reset to a 15sp regular typeface, unselected, with hidden
        // indicators. The chosen one is then made bold at 17sp with its indicator shown.
        tab1.typeface = Typeface.DEFAULT
        tab2.typeface = Typeface.DEFAULT
        tab3.typeface = Typeface.DEFAULT
        tab4.typeface = Typeface.DEFAULT

        tab1.textSize = 15f
        tab2.textSize = 15f
        tab3.textSize = 15f
        tab4.textSize = 15f

        tab1.isSelected = false
        tab2.isSelected = false
        tab3.isSelected = false
        tab4.isSelected = false

        requireView().findViewById<View>(Ids.indicatorFirst).visibility = View.GONE
        requireView().findViewById<View>(Ids.indicatorSecond).visibility = View.GONE
        requireView().findViewById<View>(Ids.indicatorThird).visibility = View.GONE
        requireView().findViewById<View>(Ids.indicatorFourth).visibility = View.GONE

        when (currentTab) {

            0 -> {
                tab1.isSelected = true
                tab1.typeface = Typeface.DEFAULT_BOLD
                tab1.textSize = 17f
                requireView().findViewById<View>(Ids.indicatorFirst).visibility = View.VISIBLE
            }
            1 -> {
                tab2.isSelected = true
                tab2.typeface = Typeface.DEFAULT_BOLD
                tab2.textSize = 17f
                requireView().findViewById<View>(Ids.indicatorSecond).visibility = View.VISIBLE
            }
            2 -> {
                tab3.isSelected = true
                tab3.typeface = Typeface.DEFAULT_BOLD
                tab3.textSize = 17f
                requireView().findViewById<View>(Ids.indicatorThird).visibility = View.VISIBLE
            }
            3 -> {
                tab4.isSelected = true
                tab4.typeface = Typeface.DEFAULT_BOLD
                tab4.textSize = 17f
                requireView().findViewById<View>(Ids.indicatorFourth).visibility = View.VISIBLE
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onFirstTabClicked(view: View) {
        // Clicking an already selected label is ignored, so no pager change or restyle happens.
        if (!requireView().findViewById<TextView>(Ids.tabFirst).isSelected) {
            setCurrentTab(0)
        }
    }

    private fun onSecondTabClicked(view: View) {
        if (!requireView().findViewById<TextView>(Ids.tabSecond).isSelected) {
            setCurrentTab(1)

        }
    }

    private fun onThirdTabClicked(view: View) {
        if (!requireView().findViewById<TextView>(Ids.tabThird).isSelected) {
            setCurrentTab(2)

        }
    }

    private fun onFourthTabClicked(view: View) {
        if (!requireView().findViewById<RelativeLayout>(Ids.tabFourthLayout).isSelected) {
            setCurrentTab(3)
        }
    }


    private inner class BallPagerAdapter : PagerAdapter() {

        /**
         * Only detaches the view. The instance stays in views, and instantiateItem adds the same
         * object back later.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Pages map one-to-one onto the views array, so position must stay below its size.
            val t = views[position]
            container.addView(t)
            return t
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // Pages are matched by identity because instantiateItem returns the view itself.
            return view == obj
        }

        override fun getCount(): Int {
            // Fixed at 4 to match the size of the array from createViews.
            return 4
        }
    }
}
