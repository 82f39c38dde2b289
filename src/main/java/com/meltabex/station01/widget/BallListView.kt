/*
 * Shows date-grouped match lists in an expandable list for one tab, where tabType picks the filter
 * key that is sent with each request and used to pick hot matches. A request fills matchList;
 * buildHotList then derives hotList and twoDays from it, and refreshAdapter copies either hotList
 * or matchList into mData, the list the adapter was built on. hotList and twoDays hold the same
 * bean objects as matchList, so changes from score pushes or setReservation appear in whichever
 * list is shown. The requesting flag lets only one request run at a time per view.
 */
package com.meltabex.station01.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.colorful.library.widget.BaseLayout
import com.meltabex.station01.R
import com.meltabex.station01.entity.live.LiveListData
import com.meltabex.station01.entity.live.LiveListData.LiveBean
import com.meltabex.station01.entity.live.LiveListData.LiveMatchEntity
import com.meltabex.station01.entity.socket.SocketScoreBean
import com.meltabex.station01.module.adapter.BallAdapter
import com.meltabex.station01.module.live.procotol.SingletonLiveData
import com.meltabex.station01.net.OkClientHelper
import app.upload.ResultCallback
import lib.common.util.file.FileStorage

@SuppressLint("ViewConstructor")
class BallListView(context: Context, private val tabType: Int) : BaseLayout(
    context
) {
    companion object {
        /**
         * Lives in the companion object, so every instance shares it; setLoading and
         * stopRefreshing both write it.
         */
        private var isLoading = false

        fun setLoading(loading: Boolean) {
            isLoading = loading
        }
    }

    /**
     * Set from tabType in init and used as the last path segment of the match request.
     */
    private var filterKey = "99"

    /**
     * The adapter holds this list, so refreshAdapter refills it in place rather than replacing it.
     */
    private val mDataLazy: Lazy<ArrayList<LiveMatchEntity>> = lazy { ArrayList() }
    private val mData: ArrayList<LiveMatchEntity>
        get() = mDataLazy.value

    private lateinit var adapter: BallAdapter

    /**
     * Starts true to match the toggle button, which init creates already selected.
     */
    private var hotOnly = true
    private var requesting = false
    /**
     * Only buildHotList calls it, and only for tab 3, with the total match count.
     */
    private var otherCountCallBack: ((Int) -> Unit)? = null
    /**
     * Null until the shared singleton data (tab 0) or a successful request supplies it.
     */
    private var matchList: List<LiveMatchEntity>? = null
    /**
     * Built only for tabs 0 to 2. refreshAdapter checks isInitialized, so tab 3 always shows
     * matchList.
     */
    lateinit var hotList: MutableList<LiveMatchEntity>
    override fun getLayoutId(): Int {
        return R.layout.ball_list_view
    }

    init {
        // For example, tabType 1 gives "1", and any value above 2 gives "3".
        filterKey =
            when (tabType) {
                0 -> "99"
                1 -> "1"
                2 -> "2"
                else -> "3"
            }
        if (tabType <= 2) {
            val imageView = ImageView(context)
            imageView.setImageResource(if (tabType == 2) R.drawable.icon_second else R.drawable.icon_first)
            imageView.isSelected = true
            val dpValue = FileStorage.shared.dpToPx(context, 56f).toInt()
            val params = FrameLayout.LayoutParams(dpValue, dpValue)
            params.gravity = Gravity.BOTTOM or Gravity.END
            params.marginEnd = FileStorage.shared.dpToPx(context, 14f).toInt()
            params.bottomMargin = FileStorage.shared.dpToPx(context, 25f).toInt()
            addView(imageView, params)
            // Each click flips the selection and copies it into hotOnly, so the list switches
            // between hot and all matches.
            imageView.setOnClickListener { v: View ->
                v.isSelected = !v.isSelected
                hotOnly = v.isSelected
                refreshAdapter()
            }
        }

        if (tabType == 0) {
            // Tab 0 shows the shared singleton data at once instead of waiting for the first
            // response.
            matchList = SingletonLiveData.Instance.matches
            buildHotList()
        }
        // The adapter must exist before refreshAdapter runs, because refreshAdapter reads
        // groupCount and notifies it.
        adapter = BallAdapter(context, mData)
        val expandableListView = findViewById<ExpandableListView>(R.id.listView)
        expandableListView.setAdapter(adapter)
        // Doubling the default friction makes flings stop sooner.
        expandableListView.setFriction(ViewConfiguration.getScrollFriction() * 2)
        expandableListView.isNestedScrollingEnabled = false
        expandableListView.setGroupIndicator(null)
        refreshAdapter()
        val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe)
        refreshLayout.setOnRefreshListener(this::onRefresh)

        fetchMatches(filterKey)

        // The reload button inside the multiple-state layout repeats the request with the same
        // key.
        val mLayout = findViewById<MultipleLayout>(R.id.multipleLayout)
        val reload = mLayout.findChildView(R.id.reload)
        reload?.setOnClickListener(this::reloadOnClick)
    }

    //预留两天赛况
    private val twoDaysLazy: Lazy<ArrayList<LiveBean>> = lazy { ArrayList() }
    /**
     * Holds the beans of the first two date groups; applyScoreUpdates searches only these.
     */
    private val twoDays: ArrayList<LiveBean>
        get() = twoDaysLazy.value

    private fun onRefresh() {
        fetchMatches(filterKey)
    }

    private fun reloadOnClick(v: View) {
        fetchMatches(filterKey)
    }

    fun stopRefreshing() {
        val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe)
        refreshLayout.isRefreshing = false
        isLoading = false // 完成加载
    }

    /**
     * 按 filterKey 判断赛事是否进入热门列表
     */
    private fun matchesFilter(bean: LiveBean): Boolean {
        // Any key other than "99", "1" or "2" rejects every bean, so hot lists stay empty for such
        // keys.
        return when (filterKey) {
            "99" -> {
                // && binds tighter than ||, so this accepts hot tournament_type "1" beans or
                // tournament_type "2" beans in league "1".
                bean.tournament_type == "1" && bean.is_hot == 1 || (bean.tournament_type == "2" && bean.league_id == "1")
            }
            "1" -> {
                bean.tournament_type == "1" && bean.is_hot == 1
            }
            "2" -> {
                bean.tournament_type == "2" && bean.league_id == "1"
            }
            else -> false
        }
    }

    private fun buildHotList() {
        val list = matchList ?: return
        try {
            if (tabType >= 0 && tabType <= 2) {
                //热门赛事处理
                if (!this::hotList.isInitialized) hotList = ArrayList()
                hotList.clear()
                if (filterKey == "1" || filterKey == "2" || filterKey == "99") {
                    list.forEach {
                        // Every date group is kept, even when nothing passes the filter. filterTo
                        // makes a new list holding the same bean objects, and a null list stays
                        // null.
                        hotList.add(LiveMatchEntity(it.date, it.list?.filterTo(ArrayList()) { data -> matchesFilter(bean = data) }))
                    }
                }
            }
            if (tabType >= 0 && tabType <= 2) {
                //预留两天赛况
                twoDays.clear()
                // subList(0, 2) throws before adding anything when there are fewer than two
                // groups, so the fallback adds no duplicates. With no groups the fallback throws
                // too, and the outer catch ends the method.
                try {
                    addTwoDays(list, 2)
                } catch (ignored: Throwable) {
                    //不足两天，取一天
                    addTwoDays(list, 1)
                }
            }
            if (tabType == 3) {
                var total = 0
                list.forEach {
                    // For example, groups of 3 and 4 matches report 7. A null group list counts as
                    // 0.
                    total += it.list?.size ?: 0
                }
                otherCountCallBack?.invoke(total)
            }
        } catch (ignored: Throwable) {
        }
    }

    private fun addTwoDays(list: List<LiveMatchEntity>, size: Int) {
        list.subList(0, size).forEach {
            if (!it.list.isNullOrEmpty()) {
                twoDays.addAll(it.list!!)
            }
        }
    }

    fun reload() {
        if (this::adapter.isInitialized) fetchMatches(filterKey)
    }

    fun setCurrent(groupPosition: Int) {
        try {
            // An out-of-range position is ignored instead of throwing.
            if (groupPosition < adapter.groupCount) {
                val listView = findViewById<ExpandableListView>(R.id.listView)
                listView.expandGroup(groupPosition, false)
                scrollToGroup(groupPosition)
            }
        } catch (ignored: Exception) { }
    }

    fun setOtherCountCallBack(callback: (Int) -> Unit) {
        otherCountCallBack = callback
    }

    /**
     * 用推送的比分更新预留两天内的赛事
     */
    fun applyScoreUpdates(updateArray: List<SocketScoreBean>) {
        // Only tabs 0 to 2 fill twoDays, so other tabs have nothing to update.
        if (tabType < 0 || tabType > 2) return
        if (matchList == null) return
        if (updateArray.isEmpty()) return
        if (twoDays.isEmpty()) return
        try {
            updateArray.forEach {
                // The pushed match_id is compared with tournament_id, and only the first match is
                // changed.
                val first = twoDays.firstOrNull { result -> result.tournament_id == it.match_id }
                if (null != first) {
                    // Corner and card fields are applied only for match_type 1. Throughout, a zero
                    // or empty pushed value means "unchanged", so a push can never reset a field
                    // to 0.
                    if (it.match_type == 1) {
                        if (it.away_corner != 0) first.away_corner = it.away_corner
                        if (it.home_corner != 0) first.home_corner = it.home_corner
                        if (it.away_red != 0) first.away_red = it.away_red
                        if (it.away_yellow != 0) first.away_yellow = it.away_yellow
                        if (it.home_red != 0) first.home_red = it.home_red
                        if (it.home_yellow != 0) first.home_yellow = it.home_yellow
                    }
                    if (it.away_score != 0) first.away_score = it.away_score
                    if (it.home_score != 0) first.home_score = it.home_score
                    if (!TextUtils.isEmpty(it.on_time)) first.on_time = it.on_time
                    if (it.state != 0) first.state = it.state
                }
                if (this::adapter.isInitialized) adapter.notifyDataSetChanged()
            }
        } catch (ignored: Throwable) {
        }
    }


    fun fetchMatches(key: String) {
        //防止重复请求
        if (requesting) return
        requesting = true

        // The context must be an Activity or this cast throws.
        OkClientHelper.client.request(
            context as Activity,
            "match_lists/$key",
            LiveListData::class.java,
            object : ResultCallback {
                override fun onSuccess(result: Any?) {
                    val success = result as LiveListData
                    // buildHotList has to run before refreshAdapter, or the adapter would show hot
                    // lists from the previous response.
                    matchList = success.data.match_list
                    buildHotList()
                    refreshAdapter()
                    requesting = false
                    stopRefreshing()
                    try {
                        val mLayout = findViewById<MultipleLayout>(R.id.multipleLayout)
                        mLayout?.showContent()
                    } catch (ignored: Throwable) {
                    }
                }

                override fun onFailure(result: Any?) {
                    try {
                        // stopRefreshing below clears the same shared flag.
                        setLoading(false)
                    } catch (ignored: Exception) {
                    }
                    requesting = false
                    stopRefreshing()
                    // On failure the last shown data stays; the empty state appears only when
                    // nothing is listed.
                    if (mData.isEmpty()) {
                        val mLayout = findViewById<MultipleLayout>(R.id.multipleLayout)
                        mLayout?.showEmpty()
                    }
                }
            }
        )
    }

    fun scrollToGroup(groupPosition: Int) {
        try {
            val listView = findViewById<ExpandableListView>(R.id.listView)
            // Counts flat list positions. Each earlier group adds its header, plus its children if
            // expanded. For example, group 0 expanded with 3 children and group 1 collapsed give
            // position 5 for group 2.
            var targetPosition = 0
            for (i in 0 until groupPosition) {
                targetPosition++
                if (listView.isGroupExpanded(i)) {
                    targetPosition += adapter.getChildrenCount(i)
                }
            }
            listView.setSelection(targetPosition)
        } catch (ignored: Exception) {
        }
    }

    fun refreshAdapter() {
        try {
            // Uses hotList only when hotOnly is true and hotList exists; otherwise it uses
            // matchList, which may be null and leaves the list empty.
            val source = if (hotOnly && this::hotList.isInitialized) hotList else matchList
            // Cleared even when the source is null, so the list then shows empty.
            mData.clear()
            if (source != null) {
                mData.addAll(source)
                // 展开所有组
                for (i in 0 until adapter.groupCount) {
                    findViewById<ExpandableListView>(R.id.listView).expandGroup(i, false)
                }
            }
            adapter.notifyDataSetChanged()
        } catch (ignored: Exception) { }
    }

    fun setReservation(tournamentId: String, value: Int) {
        val list = matchList ?: return
        // Only matchList is searched, but hotList holds the same bean objects, so the hot view
        // shows the change too. Only the first matching bean is updated.
        for (group in list) {
            val groupList = group.list ?: continue
            val bean = groupList.find { it.tournament_id == tournamentId }
            if (bean != null) {
                bean.is_reservation = value
                adapter.notifyDataSetChanged()
                return
            }
        }
    }

}
