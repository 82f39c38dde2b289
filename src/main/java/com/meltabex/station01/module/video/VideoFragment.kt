/*
 * Shows a paged list of recorded match videos, filtered by category tabs. initData seeds one
 * default tab and builds the tab bar. initViews wraps the shared videoList in an adapter, then
 * requests the category list and the first page together. A category reply replaces tabTitles and
 * rebuilds the tabs; selecting a tab sets category, resets page and reloads. Pull-to-refresh
 * resets page and load-more increments it. bindListeners uses the lateinit adapter, so initViews
 * must run before it.
 */
package com.meltabex.station01.module.video

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.colorful.library.widget.TransLayout
import com.google.android.material.tabs.TabLayout
import com.meltabex.station01.R
import app.ui.banner.BannerViewHolder
import app.ui.banner.BaseItemAdapter
import com.meltabex.station01.core.adapter.ELoadState
import app.upload.ResultCallback
import com.meltabex.station01.entity.RecordCateData
import com.meltabex.station01.entity.RecordVideoBean
import com.meltabex.station01.entity.RecordVideoData
import com.meltabex.station01.entity.ScheduleDateBean
import com.meltabex.station01.net.OkClientHelper
import app.station.base.BaseFragment
import com.common.ui.view.BaseView
import org.jetbrains.anko.startActivity

class VideoFragment : BaseFragment(), BaseView {

    /**
     * Category key used as the path segment of the video request; it starts as "qb" to match the
     * default tab seeded in initData.
     */
    private var category = "qb"
    /**
     * The same list instance is handed to the adapter, so changing it and calling
     * notifyDataSetChanged updates the rows; item clicks also index into it.
     */
    private val videoList by lazy { arrayListOf<RecordVideoBean>() }
    private lateinit var adapter: BaseItemAdapter<RecordVideoBean>
    /**
     * One entry per tab, in tab order; onTabSelected indexes it by tab position and reads the key
     * back through date, so it must be rebuilt in step with the tabs.
     */
    private val tabTitles by lazy { arrayListOf<ScheduleDateBean>() }
    /**
     * One-based page number: page 1 replaces the list, higher pages append to it.
     */
    private var page = 1

    /**
     * Recreates every tab from tabTitles, styling each tab's title through the tab view's child at
     * index 1, cast to TextView: the first tab bold at 17, the rest regular at 14.
     */
    private fun buildTabs() {
        requireView().findViewById<TabLayout>(R.id.tabLayout).removeAllTabs()
        (tabTitles.indices).forEach {
            requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(
                requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText(tabTitles[it].title).also { tab ->
                if (it == 0) {
                    (tab.view.getChildAt(1) as TextView).textSize = 17f
                    (tab.view.getChildAt(1) as TextView).typeface = Typeface.DEFAULT_BOLD
                } else {
                    (tab.view.getChildAt(1) as TextView).typeface = Typeface.DEFAULT
                    (tab.view.getChildAt(1) as TextView).textSize = 14f
                }
            }
            )
        }
        // Select the first tab once the rebuilt tabs have been laid out
        requireView().findViewById<TabLayout>(R.id.tabLayout).viewTreeObserver.addOnGlobalLayoutListener(object:
            ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                // Removed first so the listener runs once; left attached, every later layout pass
                // would select tab 0 again.
                requireView().findViewById<TabLayout>(R.id.tabLayout).viewTreeObserver.removeOnGlobalLayoutListener(this)
                // select() goes through the TabLayout listeners, so a newly selected tab resets
                // page and category in onTabSelected.
                requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)?.select()
            }

        })
    }

    // 0 loads the categories, 1 loads the current page of videos
    fun loadData(loadType: Int) {
        when (loadType) {
            0 -> {
                OkClientHelper.client.get(
                        activity,
                        "videos/cate",
                        RecordCateData::class.java,
                        object : ResultCallback {
                            override fun onFailure(result: Any?) {
                                // The reply can arrive after the fragment's view is gone, and
                                // requireView would then throw.
                                if (view == null) return
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                            }

                            override fun onSuccess(resultData: Any?) {
                                if (view == null) return
                                val jsonBean = resultData as RecordCateData
                                // Any code other than 200 leaves the existing tabs untouched.
                                if (jsonBean.code == 200) {
                                    // If any entry lacks cate or name, the !! throws inside map
                                    // before addAll. The catch then leaves tabTitles empty while
                                    // the old tabs stay on screen, and the refresh handler's
                                    // isEmpty check asks for categories again.
                                    tabTitles.clear()
                                    try {
                                        tabTitles.addAll(
                                        jsonBean.data.map {
                                            ScheduleDateBean(
                                                it.cate!!,
                                                it.name!!
                                            )
                                        }
                                            )
                                        buildTabs()
                                    } catch (e: Exception) {
                                    }
                                }
                            }
                        })
            }
            1 -> {
                // A reply for another tab or page than the current one is dropped.
                val sent = category to page
                // For example, category "qb" and page 2 request "videos/qb?page=2".
                OkClientHelper.client.get(
                        activity,
                        "videos/$category?page=$page",
                        RecordVideoData::class.java,
                        object : ResultCallback {
                            override fun onFailure(result: Any?) {
                                if (view == null) return
                                // A failure ends paging with EMPTY and leaves the list as it was;
                                // no stale check is made here.
                                adapter.setLoadState(ELoadState.EMPTY)
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                            }

                            @SuppressLint("NotifyDataSetChanged")
                            override fun onSuccess(resultData: Any?) {
                                // Pair equality compares both parts: a reply sent for ("qb", 2) is
                                // ignored once a tab switch has made the state ("x", 1).
                                if (view == null || sent != category to page) return
                                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                                val jsonBean = resultData as RecordVideoData
                                if (jsonBean.code == 200) {
                                    // A first page replaces earlier results, for a refresh or a
                                    // tab switch.
                                    if (page == 1) {
                                        videoList.clear()
                                    }
                                    jsonBean.data?.list?.let {
                                        videoList.addAll(it)
                                    }
                                    adapter.notifyDataSetChanged()
                                    // READY is set only when next is exactly 1; a missing data or
                                    // next counts as 0 and ends paging with EMPTY.
                                    val next = jsonBean.data?.next ?: 0
                                    if (next != 1) {
                                        adapter.setLoadState(ELoadState.EMPTY)
                                    } else {
                                        adapter.setLoadState(ELoadState.READY)
                                    }
                                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                                    // An empty result after a successful reply switches the
                                    // container to its empty view instead of an empty list.
                                    if (videoList.isEmpty()) {
                                        requireView().findViewById<TransLayout>(R.id.transLayout).showEmpty()
                                    } else {
                                        requireView().findViewById<TransLayout>(R.id.transLayout).showContent()
                                    }
                                }
                            }
                        })
            }
        }

    }

    override fun getLayoutId() = R.layout.fragment_video

    override fun initViews() {
        // The adapter binds each row from a RecordVideoBean; Glide.with(this) ties the logo loads
        // to the fragment's lifecycle, and the team logo placeholder shows until each image
        // arrives.
        adapter = object : BaseItemAdapter<RecordVideoBean>(
            activity,
            R.layout.item_video,
            videoList
        ) {
            override fun convert(holder: BannerViewHolder?, item: RecordVideoBean?) {
                holder!!.getTextView(R.id.matchTitle).text = item!!.match_title
                Glide.with(this@VideoFragment)
                    .load(item.home_avatar)
                    .apply(
                RequestOptions().placeholder(R.drawable.ic_team_logo)
            )
                    .into(holder.getImageView(R.id.homeLogo))
                Glide.with(this@VideoFragment)
                    .load(item.away_avatar)
                    .apply(
                        RequestOptions().placeholder(R.drawable.ic_team_logo)
                    )
                    .into(holder.getImageView(R.id.awayLogo))
                holder.getTextView(R.id.score).text = item.score
                holder.getTextView(R.id.homeTeamName).text =
                    item.home_team_name
                holder.getTextView(R.id.awayTeamName).text =
                    item.away_team_name
                holder.getTextView(R.id.matchTime).text = item.match_time
            }
        }
        // The footer is inflated with attachToRoot false, so the adapter, not the inflater, places
        // it in the list.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).also {
            it.adapter = adapter
            adapter.attach(
                it,
                it.layoutManager,
                LayoutInflater.from(requireContext())
                    .inflate(R.layout.footer_loading, it, false)
            )

            // Paging starts out stopped until the first reply sets a state.
            adapter.setLoadState(ELoadState.EMPTY)
        }
        // Both requests run at once, so the first page loads for "qb" before the categories
        // arrive.
        loadData(0)
        loadData(1)
    }

    override fun bindListeners() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            // A refresh always restarts at page 1; categories are fetched again only when at most
            // the default tab exists.
            page = 1
            if (tabTitles.isEmpty()||tabTitles.size == 1){
                loadData(0)
            }
            loadData(1)
        }
        // The clicked position indexes videoList directly, and match_id and video_type go to the
        // details screen as the "id" and "type" extras.
        adapter.setOnItemClickListener { _, position ->
            requireActivity().startActivity<RecordDetailsActivity>(
                "id" to videoList[position].match_id,
                "type" to videoList[position].video_type
            )
        }
        adapter.setOnLoadMoreListener {
            // The page advances before the request, so the reply is appended to the rows already
            // shown.
            page++
            loadData(1)
        }
        requireView().findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Every tab is restyled on each selection: the selected title becomes bold at 14sp
                // and the others regular at 20sp.
                for (i in 0 until requireView().findViewById<TabLayout>(R.id.tabLayout).tabCount) {
                    val tabView = requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)
                    val titleView: TextView? =
                        tabView?.view?.getChildAt(1) as TextView?
                    if (tabView == tab) {
                        titleView?.setTextSize(
                                TypedValue.COMPLEX_UNIT_SP,
                        14f
                    )
                        titleView?.typeface = Typeface.DEFAULT_BOLD
                    } else {
                        titleView?.setTextSize(
                            TypedValue.COMPLEX_UNIT_SP,
                            20f
                        )
                        titleView?.typeface = Typeface.DEFAULT
                    }
                }
                // The catch covers a tab position past the end of tabTitles, for example after a
                // failed category parse. In that case page is already reset, but category stays
                // the same and nothing loads.
                try {
                    page = 1
                    category = tabTitles[tab!!.position].date
                    loadData(1)
                } catch (e: Exception) {
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })
    }

    override fun initData() {
        // Sets the screen's title text.
        requireView().findViewById<TextView>(R.id.titleText).text = "录像"
        // Seeds one default tab whose key matches the starting category, so a tab is shown before
        // the category reply arrives.
        tabTitles.add(ScheduleDateBean("qb","全部"))
        // Scrollable mode lets many category tabs scroll instead of being squeezed to fit the
        // width.
        requireView().findViewById<TabLayout>(R.id.tabLayout).tabMode = TabLayout.MODE_SCROLLABLE
        buildTabs()
    }

    override fun onPositionChanged(position: Int) {
    }
}
