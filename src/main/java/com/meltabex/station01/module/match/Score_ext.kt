package com.meltabex.station01.module.match

import com.meltabex.station01.entity.score.ScoreDate
import java.util.Calendar
import java.util.Date

/** 赛事相关扩展 */

// 比分页 Tab 状态
internal var selectedTab: Int = 0

// Tab显示控制: the match tab sets them from the settings (SpUtil keys) of BallSettingAct, each flag
// showing what its key names: showHot <- match_card_enable, showResult <- match_corner_enable,
// showOdds <- match_rank_enable, showAnalysis <- match_alert_attention, showLive <-
// match_basket_home_away; selectedTab <- match_language. showRank and showFollow have no setting.
internal var showHot = true
internal var showResult = true
internal var showOdds = false
internal var showAnalysis = false
internal var showLive = true
internal var showRank = false
internal var showFollow = false

// 日期列表
internal val dateList by lazy { mutableListOf<ScoreDate>() }

// 筛选状态
internal var hotFilter = FilterType.Hot
internal var leagueFilter = FilterType.NBA

// DIY 列表
internal val diyFootList by lazy { mutableListOf<Long>() }
internal val diyBasketList by lazy { mutableListOf<Long>() }

// 搜索
internal var searchText: String? = ""

// 搜索页选中标签
internal var selectedLabel: String? = ""

/** 将时间戳转为 ScoreDate；isToday=true 时显示“今日” */
internal fun toScoreDate(timeMillis: Long, isToday: Boolean = false): ScoreDate {
    val cal = Calendar.getInstance().apply { time = Date(timeMillis) }
    // Calendar.MONTH counts from 0, so 1 is added to give 1..12. Nothing is zero-padded: month 3,
    // day 5 gives "3-5".
    val month = cal.get(Calendar.MONTH) + 1
    val day = cal.get(Calendar.DAY_OF_MONTH)
    val year = cal.get(Calendar.YEAR)
    val weekStr = if (isToday) "今日" else {
        when (cal.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> "周一"
            Calendar.TUESDAY -> "周二"
            Calendar.WEDNESDAY -> "周三"
            Calendar.THURSDAY -> "周四"
            Calendar.FRIDAY -> "周五"
            Calendar.SATURDAY -> "周六"
            else -> "周日"
        }
    }
    // The first field is the two-line label, date above weekday. The second is "year-month-day"
    // with the same unpadded numbers.
    return ScoreDate("$month-$day\n$weekStr", "$year-$month-$day")
}

/** 生成前3天、今天、后3天共7个日期 */
internal fun fillDateList() {
    // Cleared first so repeated calls always leave exactly seven entries, with today at index 3.
    dateList.clear()
    // 86,400,000 ms. The L makes it a Long, so the multiples and sums with currentTimeMillis stay
    // Long.
    val dayMs = 24 * 60 * 60 * 1000L
    dateList.add(toScoreDate(System.currentTimeMillis() - 3 * dayMs))
    dateList.add(toScoreDate(System.currentTimeMillis() - 2 * dayMs))
    dateList.add(toScoreDate(System.currentTimeMillis() - dayMs))
    dateList.add(toScoreDate(System.currentTimeMillis(), isToday = true))
    dateList.add(toScoreDate(System.currentTimeMillis() + dayMs))
    dateList.add(toScoreDate(System.currentTimeMillis() + 2 * dayMs))
    dateList.add(toScoreDate(System.currentTimeMillis() + 3 * dayMs))
}

/** Whether the match tab is in the foreground (set on its resume and pause). */
internal var isMatchForeground = false
    private set

internal fun setMatchForeground(foreground: Boolean) {
    isMatchForeground = foreground
}
