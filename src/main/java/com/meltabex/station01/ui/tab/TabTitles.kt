package com.meltabex.station01.ui.tab

import android.content.Context
import com.meltabex.station01.config.AppConfig
import com.meltabex.station01.config.AppContext

/**
 * The tabs of a live room (BallInfoActivity, by BallType): a match ([type] "1" football, "2"
 * basketball) has Room, Match, Odds, Analyst, Anchor, Live, Chat (Odds and Analyst left out when
 * odds are hidden); another room Room, Anchor, Live, Chat; the app without its chat (lite) has no
 * Odds, Analyst and Chat.
 */
@Suppress("UNUSED_PARAMETER")
fun tabTitles(context: Context, type: String?): List<String> {
    val ball = type == "1" || type == "2"
    return when {
        AppConfig.isLite() -> if (ball) listOf("聊天", "赛况", "主播", "直播") else listOf("聊天", "主播", "直播")
        !ball -> listOf("聊天", "主播", "直播", "私聊")
        AppConfig.hideOdds() -> listOf("聊天", "赛况", "主播", "直播", "私聊")
        else -> listOf("聊天", "赛况", "指数", "分析", "主播", "直播", "私聊")
    }
}

/** The tabs of a match's detail (MatchActivity): lineup, status, (odds, analysis,) anchors, private chat. */
object TabUtil {
    @Suppress("UNUSED_PARAMETER")
    fun titles(context: Context): List<String> = when {
        AppContext.isConch() -> listOf("阵容", "赛况", "主播")
        AppContext.isSimpleMode() -> listOf("阵容", "赛况", "主播", "私聊")
        else -> listOf("阵容", "赛况", "指数", "分析", "主播", "私聊")
    }
}
