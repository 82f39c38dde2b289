/*
 * Shows a league picker for football when the incoming type is 0, or for basketball otherwise. It
 * loads the league list for a day and pre-checks entries according to the stored filter mode. It
 * then lets the user check entries by hand or through the all, hot and invert buttons, and on
 * confirm writes the chosen mode (and, for a custom choice, the checked league ids) back to the
 * shared filter state. The adapter, the grid span lookup, the side letter bar and every button
 * handler all work on `selectionList`, whose indexes are the adapter positions. Every handler
 * flips `isCheckBox` flags, recounts the hidden matches in `tv_count`, and then notifies the
 * adapter.
 */
package com.meltabex.station01.module.match

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.banner.BannerViewHolder
import app.ui.banner.SelectionAdapter
import app.upload.ResultCallback
import app.widget.CenterSmoothScroller
import com.meltabex.station01.R.id as Ids
import com.meltabex.station01.R.layout as LayoutRes
import com.meltabex.station01.core.BaseAct
import com.meltabex.station01.entity.score.LeagueData
import com.meltabex.station01.entity.score.SelectionBase
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.widget.MultipleLayout
import com.meltabex.station01.widget.SideHotBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LeagueFilterAct : BaseAct() {

    /**
     * 0 selects the football endpoint, stored mode and id list; any other value selects the
     * basketball ones.
     */
    private var sportType = 0

    /**
     * Holds a "hot" header row first, then the hot entries, then the league list, so one league id
     * can occur in two rows.
     */
    private val selectionList by lazy { mutableListOf<SelectionBase>() }
    private lateinit var adapter: SelectionAdapter<SelectionBase>
    /**
     * Starts from the stored mode for this sport, becomes Diy after any manual toggle, and is what
     * confirm saves.
     */
    private lateinit var selectType: FilterType
    /**
     * Sum of `num` over `leagueList` only, filled in after loading; it stays 0 until then.
     */
    private var totalCount = 0

    override fun initView() {
        sportType = intent.getIntExtra("type", 0)
        selectType = if (sportType == 0) hotFilter else leagueFilter
        // Only the All and Hot modes have a tab to highlight; Diy and NBA open with neither
        // selected.
        if (selectType == FilterType.All) {
            findViewById<TextView>(Ids.tv_select_all).isSelected = true
        } else if (selectType == FilterType.Hot) {
            findViewById<TextView>(Ids.tv_hot).isSelected = true
        }
        adapter = object : SelectionAdapter<SelectionBase>(
            this, LayoutRes.item_league_header, LayoutRes.item_league, selectionList
        ) {
            override fun convert(helper: BannerViewHolder, base: SelectionBase?) {
                when {
                    // A header titled "hot" is shown with a fixed label and the hot icon; any
                    // other header shows its own title with the icon hidden.
                    base != null && base.isHorizontal -> {
                        helper.getTextView(Ids.tv_title).text = if (base.hTitle == "hot") "热门赛事" else base.hTitle
                        helper.getView(Ids.hot_icon).visibility = if (base.hTitle == "hot") View.VISIBLE else View.GONE
                    }
                    else -> {
                        helper.getTextView(Ids.tv_name).text = base?.gb_short
                        helper.getTextView(Ids.tv_num).text = (base?.num ?: 0).toString()
                        helper.itemView.isSelected = base?.isCheckBox ?: false
                        // The row view and the model flag are both flipped, so a later rebind
                        // shows the same state the tap produced.
                        helper.itemView.setOnClickListener {
                            selectType = FilterType.Diy
                            helper.itemView.isSelected = !it.isSelected

                            base?.let { sel ->
                                sel.isCheckBox = !sel.isCheckBox
                            }
                            // Hot or level-1 entries can also appear in the other section under
                            // the same league id, so the copy with the opposite state is brought
                            // in line. For example, checking a league in the hot section also
                            // checks its still-unchecked copy in the league list.
                            if (base != null && (base.is_hot == 1 || base.level == 1)) {
                                setLeagueCheckedState(base.isCheckBox, base.league_id)
                            }
                            updateHiddenCount()
                        }
                    }
                }
            }
        }
        // The cast requires the layout to give this RecyclerView a GridLayoutManager; any other
        // manager throws here.
        val lm = findViewById<RecyclerView>(Ids.recycler_view).layoutManager as GridLayoutManager
        // Section headers take the whole row of the three-column grid
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (selectionList[position].isHorizontal) 3 else 1
            }
        }
        findViewById<RecyclerView>(Ids.recycler_view).adapter = adapter
        requestLeagues(0)
    }

    override fun initListener() {
        findViewById<RelativeLayout>(Ids.rl_back).setOnClickListener { onCloseClick(it) }
        findViewById<TextView>(Ids.tv_all_tab).setOnClickListener { onAllTabClick(it) }
        findViewById<TextView>(Ids.tv_invert).setOnClickListener { onDiyClick(it) }
        findViewById<TextView>(Ids.tv_hot).setOnClickListener { onHotClick(it) }
        findViewById<TextView>(Ids.tv_select_all).setOnClickListener { onSelectAllClick(it) }
        findViewById<TextView>(Ids.tv_confirm).setOnClickListener { onConfirmClick(it) }
        findViewById<SideHotBar>(Ids.side_hot_bar).setOnTouchingLetterChangedListener(object : SideHotBar.OnLetterListener {
            override fun scrollToLetter(letter: String) {
                if(selectionList.isEmpty()) return
                // "#" on the side bar maps to the hot header, and any other letter must equal a
                // header title exactly.
                val targetLetter = if (letter == "#") {
                    selectionList.firstOrNull { it.isHorizontal && it.hTitle == "hot" }
                } else {
                    selectionList.firstOrNull { it.isHorizontal && it.hTitle == letter }
                }
                // A letter with no matching header leaves the list where it is.
                if (targetLetter == null) return
                findViewById<RecyclerView>(Ids.recycler_view).scrollToPosition(
                    selectionList.indexOf(targetLetter))
            }

            override fun smoothScrollToLetter(letter: String) {
                if(selectionList.isEmpty()) return
                val targetLetter = if (letter == "#") {
                    selectionList.firstOrNull { it.isHorizontal && it.hTitle == "hot" }
                } else {
                    selectionList.firstOrNull { it.isHorizontal && it.hTitle == letter }
                }
                if (targetLetter == null) return
                // The target position is set before the scroller is handed to the layout manager,
                // which reads it when the scroll starts.
                CenterSmoothScroller(this@LeagueFilterAct).apply {
                    targetPosition =  selectionList.indexOf(targetLetter)
                }.run {
                    findViewById<RecyclerView>(Ids.recycler_view).layoutManager?.startSmoothScroll(this)
                }
            }
        })
    }

    private fun onSelectAllClick(v: View) {
        // Pressing it again in All mode does nothing, because every flag is already set.
        if (selectType == FilterType.All) return
        selectionList.forEach { it.isCheckBox = true }
        updateHiddenCount()
        selectType = FilterType.All
        adapter.notifyItemRangeChanged(0, selectionList.size)
        v.isSelected = true
        findViewById<TextView>(Ids.tv_hot).isSelected = false
    }

    /**
     * At least one row must be checked, otherwise a toast is shown and the screen stays open.
     */
    private fun onConfirmClick(v: View) {
        val list = getCheckedLeagueIds()
        if (list.isEmpty()) {
            showToast("请选择赛事类型")
            return
        }
        // The mode is stored per sport: football writes `hotFilter` and basketball writes
        // `leagueFilter`, while NBA writes `leagueFilter` whatever the sport.
        when (selectType) {
            FilterType.All -> {
                if (sportType == 0) hotFilter = FilterType.All else leagueFilter = FilterType.All
            }
            FilterType.Hot -> {
                if (sportType == 0) hotFilter = FilterType.Hot else leagueFilter = FilterType.Hot
            }
            FilterType.Diy -> {
                if (sportType == 0) {
                    diyFootList.clear()
                    // The ids are read again from the current flags, so a league checked in both
                    // sections is added twice.
                    diyFootList.addAll(getCheckedLeagueIds())
                    hotFilter = FilterType.Diy
                } else {
                    diyBasketList.clear()
                    diyBasketList.addAll(getCheckedLeagueIds())
                    leagueFilter = FilterType.Diy
                }
            }
            FilterType.NBA -> {
                leagueFilter = FilterType.NBA
            }
            else -> {}
        }
        // The result carries the sport type, so the caller can tell which filter changed.
        setResult(Activity.RESULT_OK, Intent().putExtra("type", sportType))
        finish()
    }

    private fun onCloseClick(v: View) {
        finish()
    }
    /**
     * Does the same as select-all, but highlights `tv_select_all` by id because the clicked view
     * is the tab, not that button.
     */
    private fun onAllTabClick(v: View) {
        if (selectType == FilterType.All) return
        selectionList.forEach { it.isCheckBox = true }
        updateHiddenCount()
        selectType = FilterType.All
        adapter.notifyItemRangeChanged(0, selectionList.size)
        findViewById<TextView>(Ids.tv_select_all).isSelected = true
        findViewById<TextView>(Ids.tv_hot).isSelected = false
    }

    private fun onDiyClick(v: View) {
        // Inverts every row including the header. For example, 3 checked out of 10 rows becomes
        // the other 7 checked, and the mode becomes Diy.
        selectionList.forEach { it.isCheckBox = !it.isCheckBox }
        updateHiddenCount()
        selectType = FilterType.Diy
        adapter.notifyItemRangeChanged(0, selectionList.size)
    }

    private fun onHotClick(v: View) {
        // Football treats `level == 1` as hot and basketball uses `is_hot == 1`. Unlike loading,
        // this also unchecks every entry that fails the rule.
        if (selectType == FilterType.Hot) return
        selectionList.forEach {
            if (sportType == 0) it.isCheckBox = it.level == 1
            else it.isCheckBox = it.is_hot == 1
        }
        updateHiddenCount()
        selectType = FilterType.Hot
        adapter.notifyItemRangeChanged(0, selectionList.size)
        v.isSelected = true
        findViewById<TextView>(Ids.tv_select_all).isSelected = false
    }

    private fun getCheckedLeagueIds(): List<Long> {
        return selectionList.filter { it.isCheckBox }.map {
            it.league_id
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateHiddenCount() {
        // Unchecked rows are made distinct by league id before `num` is summed, so a league left
        // unchecked in both sections counts once. For example, A (num 5) twice plus B (num 2)
        // gives 7.
        val hiddenList = selectionList.filter { !it.isCheckBox }
        val uniqueList = hiddenList.distinctBy { it.league_id }
        val hiddenCount = uniqueList.sumOf { it.num }
        findViewById<TextView>(Ids.tv_count).text = "全部$totalCount  隐藏$hiddenCount"
    }

    private fun requestLeagues(index: Int) {
        findViewById<MultipleLayout>(Ids.multiple_layout).showLoading()
        // The day query is `searchText` for football and `selectedLabel` for basketball, and a
        // null value becomes an empty string.
        val currentSearchText = if (sportType == 0) searchText.orEmpty() else selectedLabel.orEmpty()
        val canonicalUrl = if (sportType == 0) "football_score_league?day=" else "basketball_score_league?day="
        val url = canonicalUrl + currentSearchText
        OkClientHelper.get(this, url, LeagueData::class.java, object : ResultCallback {
            // On failure the loading view is only swapped for the content, so the list stays
            // empty.
            override fun onFailure(result: Any?) {
                lifecycleScope.launch(Dispatchers.Main) {
                    findViewById<MultipleLayout>(Ids.multiple_layout).showContent()
                }
            }
            override fun onSuccess(result: Any?) {
                // `lifecycleScope` runs on the main thread, and the inner
                // `launch(Dispatchers.Main)` is dispatched separately, so `showContent` at the end
                // runs before the rows are inserted.
                lifecycleScope.launch {
                    val currentData = (result as LeagueData).data
                    currentData?.let { data ->
                        if (!data.hot.isNullOrEmpty()) {
                            // Loading only ever sets flags to true. In All mode every entry is
                            // checked, in Diy mode only ids in the stored list, in NBA mode only
                            // entries whose `league_id` is 1, and in Hot mode the same rule as the
                            // Hot button.
                            data.hot.forEach {
                                when (selectType) {
                                    FilterType.All -> { it.isCheckBox = true }
                                    FilterType.Diy -> {
                                        val diyList = if (sportType == 0) diyFootList else diyBasketList
                                        if (diyList.contains(it.league_id)) it.isCheckBox = true
                                    }
                                    FilterType.NBA -> {
                                        if (it.league_id == 1L) it.isCheckBox = true
                                    }
                                    FilterType.Hot -> {
                                        // the same rule as the Hot button
                                        if (if (sportType == 0) it.level == 1 else it.is_hot == 1) it.isCheckBox = true
                                    }
                                    else -> {}
                                }
                            }
                        }
                        if (!data.leagueList.isNullOrEmpty()) {
                            data.leagueList.forEach {
                                when (selectType) {
                                    FilterType.All -> { it.isCheckBox = true }
                                    FilterType.Diy -> {
                                        val diyList = if (sportType == 0) diyFootList else diyBasketList
                                        if (diyList.contains(it.league_id)) it.isCheckBox = true
                                    }
                                    FilterType.NBA -> {
                                        if (it.league_id == 1L) it.isCheckBox = true
                                    }
                                    FilterType.Hot -> {
                                        // the same rule as the Hot button
                                        if (if (sportType == 0) it.level == 1 else it.is_hot == 1) it.isCheckBox = true
                                    }
                                    else -> {}
                                }
                            }
                        }
                        launch(Dispatchers.Main) {
                            // The header is put at position 0, ahead of the hot entries, and this
                            // matches the "hot" title looked up by the side bar and by `convert`.
                            selectionList.add(0, SelectionBase(true, "hot"))
                            selectionList.addAll(data.hot.orEmpty())
                            selectionList.addAll(data.leagueList)
                            // Only `leagueList` entries are summed; the hot section is not added
                            // to the total.
                            totalCount = data.leagueList.sumOf {
                                it.num
                            }
                            updateHiddenCount()
                            // Every row is reported as new from position 0. This matches the list
                            // because `requestLeagues` runs once, from `initView`, on an empty
                            // list.
                            adapter.notifyItemRangeInserted(0, selectionList.size)
                        }
                    }
                    findViewById<MultipleLayout>(Ids.multiple_layout).showContent()
                }
            }
        })
    }

    /**
     * Takes the first row with this id whose flag differs from `checked`, sets it, and refreshes
     * just that row. The row that was tapped already matches `checked`, so it is skipped, and at
     * most one other copy is changed per call.
     */
    private fun setLeagueCheckedState(checked: Boolean, leagueId: Long) {
        selectionList.firstOrNull {
            it.league_id == leagueId && it.isCheckBox != checked
        }?.run {
            this.isCheckBox = checked
            adapter.notifyItemChanged(selectionList.indexOf(this))
        }
    }

    override fun getLayoutId(): Int {
        return LayoutRes.activity_league_filter
    }

    override fun onEmptyHook() {

    }
}
