/*
 * Maps a numeric match state to the label shown for it, with one mapping per sport; both use 0 for
 * not started and -1 for finished, and any other number gets the pending label.
 */
package com.station.app.util

/** The text of a match's state: football and basketball numbering. */
object StatusUtil {
    @JvmStatic
    fun footballState(state: Int): String = when (state) {
        0 -> "未开赛"
        1 -> "上半场"
        2 -> "中场"
        3 -> "下半场"
        4 -> "加时"
        5 -> "点球"
        -1 -> "完场"
        else -> "待定"
    }

    /**
     * Basketball uses 1 to 4 for the four quarters and gives 5, 6 and 7 the same overtime label; 8
     * and above give the pending label.
     */
    @JvmStatic
    fun basketballState(state: Int): String = when (state) {
        0 -> "未开赛"
        1 -> "第一节"
        2 -> "第二节"
        3 -> "第三节"
        4 -> "第四节"
        5, 6, 7 -> "加时"
        -1 -> "完场"
        else -> "待定"
    }
}
